package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

/**
 * Coroutines based timer & savable and resumable.
 * [coroutineContext]: parent coroutineScope lifecycle
 * [interval]: time to subtract from [remainingTime] every tick. Modify this param for time's precision.
 */
internal class Timer(
    private val coroutineContext: CoroutineContext,
    private val interval: Long = 200,
    private val taskName: String,
    private val uuid: String,
) {
    private var job: Job? = null

    private fun log(message: () -> String) {
        XMediatorLogger.debug(Category.banner) { "(${uuid}) ${message()}" }
    }

    private var savedCallback: (() -> Unit)? = null
    private val remainingTime: AtomicLong = AtomicLong(0)

    private var resumed: Boolean = true

    fun cancel() {
        savedCallback = null
        remainingTime.set(0)

        job?.let { current ->
            if (current.isActive) {
                log { "$taskName has been stopped" }
                job?.cancel()
            }
        }
    }

    @Suppress("unused")
    fun getRemainingTime() = remainingTime

    fun pause() {
        log { "$taskName is now paused" }
        resumed = false
        // remainingTime survives the pause, so resume() restarts from the time left.
        job?.cancel()
    }

    fun resume() {
        log { "$taskName is now resumed" }
        resumed = true
        // An active job is already counting down, and a second one would fire the callback twice.
        job?.let { if (it.isActive) return }
        savedCallback?.let {
            schedule(remainingTime.get(), it)
        }
    }

    /**
     * The countdown uses whole interval ticks, so 500 ms at 200 ms fires after 3 ticks (600 ms).
     * While paused, only the time and callback are stored.
     */
    fun schedule(time: Long, callback: () -> Unit) {
        job?.cancel()
        remainingTime.set(time)
        savedCallback = callback

        if (resumed) {
            log { "Scheduling $taskName in $time ms" }
            job = CoroutineScope(coroutineContext).launch {
                while (remainingTime.get() > 0L) {
                    delay(interval)
                    remainingTime.addAndGet(-1 * interval)
                }
                log { "Triggering $taskName..." }
                // Cleared before the callback, so a later resume() cannot fire it again, while a
                // schedule() that the callback makes keeps its own callback and time.
                savedCallback = null
                callback()
            }
        }
    }
}
