package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * One of a client-bidding partner's bid slots, from its bid_config in the init response: the id
 * its network bids with (for MAX, an ad unit id) and the bid's type.
 */
data class BidSlot(val bidID: String, val bidType: String)
