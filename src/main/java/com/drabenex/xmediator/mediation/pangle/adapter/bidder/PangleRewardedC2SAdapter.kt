/*
 * Client-side bidder for rewarded ads: getBids passes the slot, a request label, the rewarded
 * loader and a reader of each loaded ad's mediaExtraInfo to bid.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.mediation.pangle.utils.loadRewarded

/**
 * Bids with a Pangle rewarded ad of the slot's placement.
 */
internal class PangleRewardedC2SAdapter(private val bidSlot: BidSlot) : BidderAdapter {
    override suspend fun getBids() = bid(bidSlot, "rewarded_request", ::loadRewarded) { it.mediaExtraInfo }
}
