package com.drabenex.xmediator.core.domain.core

sealed interface RetryLoadConfiguration {
    object Disabled : RetryLoadConfiguration

    /**
     * Determines the retry load behavior.
     *
     * The retry starts with [initialDelay], then increases the delay by [multiplier] until it reaches
     * [maxDelay]. After that, the delay does not increase.
     *
     * Example:
     *  - If initialDelay=5000, multiplier=1.5, the delay will be 5 seconds for the first time, then 7.5 seconds and so on.
     *  - If maxDelay=30000, and the delay before was 25 seconds, the next retry will be only 30 (max delay) instead of 37.5 seconds.
     *
     * @param initialDelay The initial delay before the first retry, in milliseconds.
     * @param multiplier The factor by which the delay is increased for each subsequent retry.
     * @param maxDelay The cap for the delay between retries, in milliseconds.
     */
    data class Enabled(val initialDelay: Int, val multiplier: Float, val maxDelay: Int) : RetryLoadConfiguration

    companion object {
        /**
         * Delays run 5, 10, 20, 40, 80 s, then 160 s is capped to 120 s for every later retry.
         */
        fun bannerDefault(): Enabled {
            return Enabled(
                initialDelay = 5_000,
                multiplier = 2f,
                maxDelay = 120_000
            )
        }

        /**
         * Delays run 2, 4, 8, 16, 32, 64 s, then 128 s is capped to 120 s.
         */
        fun fullscreenAdsDefault(): Enabled {
            return Enabled(
                initialDelay = 2_000,
                multiplier = 2f,
                maxDelay = 120_000
            )
        }
    }
}
