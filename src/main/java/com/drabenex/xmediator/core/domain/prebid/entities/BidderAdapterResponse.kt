package com.drabenex.xmediator.core.domain.prebid.entities

/**
 * A client-side bid: its price, the values that the winning instance's adapter needs (such as the
 * loaded ad, which stays on the device), the values reported with the load, the slot's kind of bid
 * and the partner that bid.
 */
data class BidderAdapterResponse(
    val price: Double,
    val bidData: Map<String, Any>,
    val returnedExtras: Map<String, Any?>,
    val bidType: String,
    val partnerId: String,
)
