/*
 * An Executor that moves work onto the main looper.
 */
package com.weldedor.android.xmediator.fullscreen

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs each command on the main thread, after what is already queued there.
 */
internal class MainThreadExecutor : Executor {
    /**
     * Bound to the main looper at construction, so it can be created on any thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
