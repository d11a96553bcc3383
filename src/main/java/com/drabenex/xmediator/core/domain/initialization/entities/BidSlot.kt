package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * One slot a client-side bidder bids in, as the init response's bid_config lists them: the id the
 * network knows the slot by (such as its placement id), and the kind of bid.
 */
data class BidSlot(val bidID: String, val bidType: String)
