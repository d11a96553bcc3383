/*
 * Waterfall banner that fetches its placement at the requested size. A failed load goes to
 * loadListener and ad stays null. On success it stores the ad and then runs the parent's load.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.mediation

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleBannerC2SRender
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.mediation.pangle.utils.loadBanner
import com.drabenex.xmediator.mediation.pangle.utils.ifLoaded

/**
 * A Pangle banner of a waterfall instance: loads its placement at the size asked for, then hands
 * over its view as a loaded banner does.
 */
internal class PangleBannerAdapter(
    private val loadParams: PangleLoadParams,
    private val bannerSize: BannerSize,
) : PangleBannerC2SRender(null) {

    override fun load() = loadBanner(loadParams.placementId, bannerSize) {
        it.ifLoaded(loadListener) { loaded ->
            ad = loaded
            // ad is assigned first, so super.load() runs with the loaded banner already in place.
            super.load()
        }
    }
}
