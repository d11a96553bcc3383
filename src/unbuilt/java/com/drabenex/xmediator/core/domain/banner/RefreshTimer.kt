/*
 * Counts down a refresh delay in interval-sized ticks inside its own scope, pausing and resuming
 * as visibilityFlow reports the banner hidden or shown. schedule starts the tick loop, and
 * subscribe stores the callback that fires at the end. pause keeps remainingTime so that resume
 * can relaunch the loop from it. Completion sets completed and cancels the timer, so a later
 * subscribe runs its callback at once.
 */
package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

internal class RefreshTimer(
    private val coroutineContext: CoroutineContext,
    private val taskName: String,
    private val uuid: String,
    private val interval: Long = 200,
    visibilityFlow: Flow<Boolean>
) {
    private var job: Job? = null
    private var savedCallback: (() -> Unit)? = null
    private val remainingTime: AtomicLong = AtomicLong(0)

    private var resumed: Boolean = true
    var completed: Boolean = false
        private set

    private fun log(message: () -> String) {
        XMediatorLogger.debug(Category.banner) { "(${uuid}) ${message()}" }
    }

    private val coroutineScope: CoroutineScope = CoroutineScope(coroutineContext)

    init {
        // Pause while the banner is hidden, resume once it is shown again
        visibilityFlow
            .distinctUntilChanged()
            .onEach { shown ->
                if (shown) {
                    resume()
                } else {
                    pause()
                }
            }
            .launchIn(coroutineScope)
    }

    fun cancel() {
        savedCallback = null
        remainingTime.set(0)

        job?.let { current ->
            if (current.isActive) {
                log { "$taskName has been stopped" }
                job?.cancel()
            }
        }
        // When the passed context holds a Job, this cancels it, which ends the visibility
        // collector started in init and anything later launched in coroutineScope.
        coroutineContext.cancel()
    }

    fun forceCompletion() {
        completed = true
        savedCallback?.invoke()
        cancel()
    }

    @Suppress("unused")
    fun getRemainingTime() = remainingTime

    fun pause() {
        log { "$taskName is now paused" }
        resumed = false
        job?.cancel()
    }

    fun resume() {
        log { "$taskName is now resumed" }
        resumed = true
        // An active loop is left alone, so resume never starts a second one.
        job?.let { if (it.isActive) return }
        // The loop restarts only when a callback was subscribed; cancel clears the callback, so
        // after cancel resume does nothing.
        savedCallback?.let {
            schedule(remainingTime.get())
        }
    }

    fun schedule(time: Long) {
        job?.cancel()
        remainingTime.set(time)
        completed = false

        if (resumed) {
            log { "Scheduling $taskName in $time ms" }
            job = coroutineScope.launch {
                // The count drops only after a whole delay, so schedule(500) with interval 200
                // ticks 500, 300, 100, -100 and fires after about 600 ms. A pause mid-tick loses
                // that partial tick.
                while (remainingTime.get() > 0L) {
                    delay(interval)
                    remainingTime.addAndGet(-1 * interval)
                }
                log { "Triggering $taskName..." }
                savedCallback?.invoke()
                completed = true
                this@RefreshTimer.cancel()
            }
        }
    }

    fun subscribe(callback: () -> Unit) {
        if (completed) {
            callback()
        }
        savedCallback = callback
    }
}
