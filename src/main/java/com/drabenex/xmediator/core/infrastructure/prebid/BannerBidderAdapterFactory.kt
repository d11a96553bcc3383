/*
 * Bidder-adapter factory for banner slots. create wraps the bid slot and consent into a
 * BannerBidderConfiguration, adds the banner size fixed when the factory was built, and hands the
 * result to the network's banner-adapter builder. The Either from that builder is returned
 * unchanged: it holds either a load error or a possibly null adapter.
 */
package com.drabenex.xmediator.core.infrastructure.prebid

import android.app.Activity
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import java.lang.ref.WeakReference

/**
 * Each instance serves one size, which defaults to Phone. The size is converted through
 * BannerSize.from on every create call.
 */
internal class BannerBidderAdapterFactory(val size: Banner.Size = Banner.Size.Phone) : BidderAdapterFactory {

    /**
     * Nothing here catches or remaps errors, so any failure comes straight from
     * createBannerBidderAdapter.
     */
    @Suppress("ThrowsCount")
    override suspend fun create(
        clientBidderNetwork: ClientBidderNetwork,
        bidSlot: BidSlot,
        consent: ConsentConfiguration,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, BidderAdapter?> = clientBidderNetwork.createBannerBidderAdapter(
        BannerBidderConfiguration(
            bidSlot = bidSlot,
            consent = consent,
            bannerSize = BannerSize.from(size),
        )
    )

}
