/*
 * Adapts MaxBanner's per-load Listener to the onLoaded and onError callbacks that
 * MaxLoadingBiddableAd expects, so a banner bids by loading. The wrapped banner stays public for
 * the adapter that later hands it on.
 */
package com.drabenex.xmediator.mediation.applovin.max.bidder

import com.applovin.mediation.MaxAd
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.applovin.max.MaxBanner

internal class MaxBiddableBanner(val maxBanner: MaxBanner) : MaxLoadingBiddableAd() {
    override fun loadAd(onLoaded: (MaxAd) -> Unit, onError: (AdapterLoadError) -> Unit) =
        maxBanner.loadAd(object : MaxBanner.Listener {
            override fun onLoadSuccess(ad: MaxAd) = onLoaded(ad)
            override fun onLoadError(error: AdapterLoadError) = onError(error)
        })
}
