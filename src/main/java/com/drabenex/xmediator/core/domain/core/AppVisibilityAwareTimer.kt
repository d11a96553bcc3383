/*
 * Runs one delayed callback whose countdown advances only while the app is in the foreground.
 * schedule() stores the callback and time, then launches a coroutine that subtracts interval on
 * each tick. The visibility flow, collected in the same scope, calls pause() on Background and
 * resume() on Foreground. pause() cancels the coroutine but keeps remainingTime, and resume()
 * relaunches it with what is left. cancel() clears both the callback and the time, so a later
 * resume() does nothing.
 */
package com.drabenex.xmediator.core.domain.core

import com.drabenex.xmediator.core.domain.banner.AppVisibility
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

class AppVisibilityAwareTimer(
    private val coroutineScope: CoroutineScope,
    private val interval: Long = 200,
    private val taskName: String,
    private val uuid: String,
    appVisibilityState: AppVisibilityState = AppVisibilityState()
) {
    private var job: Job? = null
    private var savedCallback: (() -> Unit)? = null

    init {
        appVisibilityState.appVisibilityFlow
            .onEach { visibility ->
                when (visibility) {
                    AppVisibility.Foreground -> resume()
                    AppVisibility.Background -> pause()
                    else -> Unit
                }
            }
            .launchIn(coroutineScope)
    }

    val remainingTime = AtomicLong(0)
    /**
     * Starts true, so a schedule() made before any visibility event counts down at once.
     */
    private var resumed = true

    fun cancel() {
        savedCallback = null
        remainingTime.set(0)
        job?.let {
            if (it.isActive) {
                log { "$taskName has been stopped" }
                it.cancel()
            }
        }
    }

    fun pause() {
        log { "$taskName is now paused" }
        resumed = false
        // A tick is subtracted only after its delay completes, so a pause in mid-tick loses that
        // partial tick and the resumed countdown repeats up to one interval.
        job?.cancel()
    }

    fun resume() {
        log { "$taskName is now resumed" }
        resumed = true

        // An active job means the countdown is already running, for example after a Foreground
        // event with no Background before it, so it is not restarted.
        job?.let {
            if (it.isActive) {
                return@resume
            }
        }

        savedCallback?.let { callback ->
            schedule(
                time = remainingTime.get(),
                callback = callback
            )
        }
    }

    fun schedule(time: Long, callback: () -> Unit) {
        job?.cancel()
        remainingTime.set(time)
        savedCallback = callback

        // While paused, only the time and callback are stored; the next resume() launches them.
        if (resumed) {
            log { "Scheduling $taskName in $time ms" }
            job = coroutineScope.launch {
                // Counts in whole intervals: 450 ms with interval 200 takes three ticks (600 ms)
                // and ends at -150. A time of zero or less fires with no delay.
                while (remainingTime.get() > 0) {
                    delay(interval)
                    remainingTime.addAndGet(-interval)
                }
                log { "Triggering $taskName..." }
                // Cleared before the callback so a later resume() does not fire it again, while a
                // schedule() that the callback makes keeps its own.
                savedCallback = null
                callback()
            }
        }
    }

    private fun log(message: () -> String) {
        XMediatorLogger.debug(Category.banner) { "($uuid) ${message()}" }
    }
}
