/*
 * Client-side bid for a Pangle banner: bid loads a banner for the slot and reads the price from
 * the loaded ad's mediaExtraInfo.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.mediation.pangle.utils.loadBanner

/**
 * Bids with a Pangle banner of the slot's placement, at the size asked for.
 */
internal class PangleBannerC2SAdapter(private val bannerSize: BannerSize, private val bidSlot: BidSlot) : BidderAdapter {
    override suspend fun getBids() =
        bid(bidSlot, "banner_request", { placementId, onResult -> loadBanner(placementId, bannerSize, onResult) }) {
            it.mediaExtraInfo
        }
}
