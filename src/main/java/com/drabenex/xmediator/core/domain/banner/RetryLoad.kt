/*
 * Domain values for retrying a load: initial delay, multiplier and maximum delay.
 */
package com.drabenex.xmediator.core.domain.banner

data class RetryLoad(
    val initialDelay: Int,
    val multiplier: Float,
    val maxDelay: Int
)
