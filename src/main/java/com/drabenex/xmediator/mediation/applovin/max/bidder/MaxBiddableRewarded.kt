/*
 * Loads a MaxRewarded for bidding by running its load and handing the loaded MaxAd, or the
 * AdapterLoadError, straight to the matching callback, with no state of its own.
 */
package com.drabenex.xmediator.mediation.applovin.max.bidder

import com.applovin.mediation.MaxAd
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.applovin.max.MaxRewarded

class MaxBiddableRewarded(val maxRewarded: MaxRewarded) : MaxLoadingBiddableAd() {
    override fun loadAd(onLoaded: (MaxAd) -> Unit, onError: (AdapterLoadError) -> Unit) =
        maxRewarded.loadAd(object : MaxRewarded.Listener {
            override fun onLoadSuccess(ad: MaxAd) = onLoaded(ad)
            override fun onLoadError(error: AdapterLoadError) = onError(error)
        })
}
