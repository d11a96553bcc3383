/*
 * A single Handler on the main looper, created on the object's first use from any thread, carries
 * every proxy's load, show and destroy.
 */
package com.drabenex.android.xmediator.unityproxy.executors

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Posts each block to the main thread's queue, even when called from the main thread, so the
 * caller returns before the block runs.
 */
object MainThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
