/*
 * Client-side bid for a Pangle interstitial: it loads through loadInterstitial and takes the price
 * from the ad's mediaExtraInfo.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.mediation.pangle.utils.loadInterstitial

/**
 * Bids with a Pangle interstitial of the slot's placement.
 */
internal class PangleInterstitialC2SAdapter(private val bidSlot: BidSlot) : BidderAdapter {
    override suspend fun getBids() = bid(bidSlot, "interstitial_request", ::loadInterstitial) { it.mediaExtraInfo }
}
