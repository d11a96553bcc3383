/*
 * Waterfall interstitial that fetches its own placement. A failure goes to loadListener and ad
 * stays null. Only on success is the ad stored and the parent's onLoad run.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.mediation

import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleInterstitialC2SRender
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.mediation.pangle.utils.loadInterstitial
import com.drabenex.xmediator.mediation.pangle.utils.ifLoaded

/**
 * A Pangle interstitial of a waterfall instance: loads its placement, then shows as a loaded ad.
 */
internal class PangleInterstitialAdapter(private val loadParams: PangleLoadParams) : PangleInterstitialC2SRender(null) {

    override fun onLoad() = loadInterstitial(loadParams.placementId) {
        it.ifLoaded(loadListener) { loaded ->
            ad = loaded
            // ad is set before super.onLoad(), so the parent finds the interstitial in place when
            // it reports the load.
            super.onLoad()
        }
    }
}
