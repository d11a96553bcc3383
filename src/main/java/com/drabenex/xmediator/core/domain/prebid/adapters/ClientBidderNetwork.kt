/*
 * A device-bidding network implements this entry point, and each method builds a BidderAdapter for
 * one format.
 */
package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration

/**
 * A network that bids on the device: before a waterfall request it loads an ad for each of its bid
 * slots and tells its price, one bidder per ad format.
 */
interface ClientBidderNetwork {
    suspend fun createInterstitialBidderAdapter(configuration: BidderConfiguration): Either<AdapterLoadError, BidderAdapter>

    suspend fun createVideoBidderAdapter(configuration: BidderConfiguration): Either<AdapterLoadError, BidderAdapter>

    /**
     * Banners take a BannerBidderConfiguration, which adds the banner size and has no activity
     * reference.
     */
    suspend fun createBannerBidderAdapter(configuration: BannerBidderConfiguration): Either<AdapterLoadError, BidderAdapter>
}
