/*
 * A back-end-bidding network implements this entry point. Unlike ClientBidderNetwork, its methods
 * take no configuration and do not suspend.
 */
package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * A network that bids on the back end: before a waterfall request it hands over the values (such
 * as its buyer id) that the back end's auction needs, one adapter per ad format.
 */
interface ServerBidderNetwork {
    fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>

    fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>

    fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>
}
