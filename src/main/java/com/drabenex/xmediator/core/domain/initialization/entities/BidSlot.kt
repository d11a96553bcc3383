package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * One bidding slot of a bidding partner, as the back end lists it in `bid_config`.
 */
data class BidSlot(val bidID: String, val bidType: String)
