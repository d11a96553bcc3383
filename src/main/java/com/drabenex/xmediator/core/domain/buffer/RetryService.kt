/*
 * Runs delayed retry callbacks on the main dispatcher, and each pending timer stops counting while
 * the app is in the background. Timers are tracked in a shared list so that visibility changes
 * collected in init can pause or resume all of them together. Each timer removes itself from the
 * list before its callback runs.
 */
package com.drabenex.xmediator.core.domain.buffer

import com.drabenex.xmediator.core.domain.banner.AppVisibility
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.domain.buffer.utils.Timer
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class RetryService(
    appVisibility: AppVisibilityState,
    dispatchers: CoroutineDispatchers,
    private val timers: MutableList<Timer> = mutableListOf()
) {
    /**
     * Because of the SupervisorJob, a failing child coroutine does not cancel the visibility
     * collection or other timers.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatchers.main)

    init {
        appVisibility.appVisibilityFlow
            .onEach {
                // Any visibility value other than Background resumes the timers.
                if (it == AppVisibility.Background)
                    pauseTimers()
                else
                    resumeTimers()
            }
            .launchIn(coroutineScope)
    }

    private fun pauseTimers() = timers.forEach { it.pause() }
    private fun resumeTimers() = timers.forEach { it.resume() }

    /**
     * Runs [callback] once [timeout] has passed; pending timers pause while the app is in background.
     */
    suspend fun doOnRetry(
        timeout: Long,
        callback: suspend () -> Unit
    ) {
        // The timer uses this service's scope context, so it runs on the main dispatcher.
        Timer(coroutineScope.coroutineContext).also {
            it.schedule(timeout) {
                // A fired timer leaves the list first, so later visibility changes no longer touch
                // it.
                timers.remove(it)
                callback.invoke()
            }
            timers.add(it)
        }
    }

}
