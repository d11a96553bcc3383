/*
 * Groups the init timeout, auction timeout and pacing sleep duration.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

internal data class InitParams(
    val initTimeout: Long,
    val auctionTimeout: Long,
    val pacingSleepDuration: Long
)
