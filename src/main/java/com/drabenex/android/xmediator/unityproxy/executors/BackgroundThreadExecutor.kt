package com.drabenex.android.xmediator.unityproxy.executors

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs the blocks that call back into Unity off the main thread, one at a time and in the order
 * they came, on one daemon thread.
 */
object BackgroundThreadExecutor : Executor by Executors.newSingleThreadExecutor({ runnable ->
    Thread(runnable, "XMediatorUnityCallbacks").apply { isDaemon = true }
})
