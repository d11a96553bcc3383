/*
 * Plain data given to the load listener's onPrebiddingFinished: one PrebidResult for each partner
 * that bid.
 */
package com.drabenex.xmediator.core.api.entities

/**
 * The bids the networks that bid on the device made before a waterfall request, one a partner:
 * its price, or why it made none; and how long it took.
 */
data class PrebiddingResults(val results: List<PrebidResult>)

/**
 * price and error are both nullable; the latency is a plain count of milliseconds.
 */
data class PrebidResult(
    val partnerName: String,
    val price: Double?,
    val latencyInMillis: Long,
    val error: String?,
)
