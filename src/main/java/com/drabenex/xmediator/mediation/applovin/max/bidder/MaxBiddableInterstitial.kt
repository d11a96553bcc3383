/*
 * Bridges MaxInterstitial's load Listener to the two callbacks that MaxLoadingBiddableAd expects,
 * so an interstitial bids by loading. maxInterstitial stays public for whoever takes the won bid.
 */
package com.drabenex.xmediator.mediation.applovin.max.bidder

import com.applovin.mediation.MaxAd
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.applovin.max.MaxInterstitial

class MaxBiddableInterstitial(val maxInterstitial: MaxInterstitial) : MaxLoadingBiddableAd() {
    override fun loadAd(onLoaded: (MaxAd) -> Unit, onError: (AdapterLoadError) -> Unit) =
        maxInterstitial.loadAd(object : MaxInterstitial.Listener {
            override fun onLoadSuccess(ad: MaxAd) = onLoaded(ad)
            override fun onLoadError(error: AdapterLoadError) = onError(error)
        })
}
