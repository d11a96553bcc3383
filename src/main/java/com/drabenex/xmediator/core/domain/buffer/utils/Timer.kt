/*
 * Runs a callback once after a countdown that ticks on a coroutine, and keeps the remaining time
 * and callback so that pause and resume continue the countdown where it stopped.
 */
package com.drabenex.xmediator.core.domain.buffer.utils

import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class Timer(
    private val coroutineContext: CoroutineContext,
    private val interval: Long = 200
) {
    private var job: Job? = null
    private var savedCallback: (suspend () -> Unit)? = null
    /**
     * Counts down in interval steps, so firing rounds up: 500 ms with interval 200 drops to 300,
     * 100 and -100, and fires after 600 ms.
     */
    val remainingTime = AtomicLong(0)
    private var resumed = true

    fun cancel() {
        savedCallback = null
        remainingTime.set(0)
        job?.takeIf { it.isActive }?.cancel()
    }

    fun pause() {
        resumed = false
        job?.cancel()
    }

    fun resume() {
        resumed = true
        if (job?.isActive == true) return
        savedCallback?.let { schedule(remainingTime.get(), it) }
    }

    fun schedule(
        time: Long,
        callback: suspend () -> Unit
    ) {
        job?.cancel()
        remainingTime.set(time)
        savedCallback = callback
        // While paused, only the time and callback are stored, and resume launches them.
        if (!resumed) return

        job = CoroutineScope(coroutineContext).launch {
            while (remainingTime.get() > 0) {
                delay(interval)
                remainingTime.addAndGet(-interval)
            }

            callback()
            cancel()
        }
    }
}
