/*
 * Feeds the backoff configuration into the shared timer. Each invoke grows the delay before
 * scheduling, and reset() cancels the timer and restarts from the initial delay.
 */
package com.drabenex.xmediator.core.domain.core

class RetryLoad(
    private val configuration: RetryLoadConfiguration.Enabled,
    private val timer: AppVisibilityAwareTimer
) {
    private var delay: Long = 0

    operator fun invoke(callback: () -> Unit) {
        calculateNextDelay()
        timer.schedule(delay, callback)
    }

    fun reset() {
        timer.cancel()
        delay = 0
    }

    private fun calculateNextDelay() {
        // Zero marks the first call. With the banner defaults, the delays are 5000, 10000, 20000,
        // 40000, 80000 and then 120000 on every later call.
        delay = if (delay == 0L) {
            configuration.initialDelay.toLong()
        } else {
            (delay * configuration.multiplier).toLong()
        }
        delay = delay.coerceAtMost(configuration.maxDelay.toLong())
    }
}
