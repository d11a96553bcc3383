package com.drabenex.xmediator.core.domain.prebid.entities

/**
 * A client bid: its price, the data the network wants back when it wins (bidData, added to the
 * instance's params), extras for the notifications, the slot's bid type and the bidding partner.
 */
data class BidderAdapterResponse(
    val price: Double,
    val bidData: Map<String, Any>,
    val returnedExtras: Map<String, Any?>,
    val bidType: String,
    val partnerId: String,
)
