/*
 * Waterfall rewarded ad that fetches its own placement before it can be shown. A failed load
 * reaches loadListener and ad stays null.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.mediation

import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleRewardedC2SRender
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.mediation.pangle.utils.loadRewarded
import com.drabenex.xmediator.mediation.pangle.utils.ifLoaded

/**
 * A Pangle rewarded ad of a waterfall instance: loads its placement, then shows as a loaded ad.
 */
internal class PangleRewardedAdapter(private val loadParams: PangleLoadParams) : PangleRewardedC2SRender(null) {

    override fun onLoad() = loadRewarded(loadParams.placementId) {
        it.ifLoaded(loadListener) { loaded ->
            ad = loaded
            // super.onLoad() only reports onLoaded, so the ad is stored first. After that, isReady
            // is true and onShowed finds the ad.
            super.onLoad()
        }
    }
}
