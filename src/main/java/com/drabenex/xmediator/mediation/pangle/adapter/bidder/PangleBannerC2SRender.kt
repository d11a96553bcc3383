/*
 * Turns a banner already loaded during bidding into a mediation banner adapter, so load needs no
 * network request. destroy releases the Pangle ad and clears both the ad and the view, after which
 * load has nothing to hand over.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import android.view.View
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.mediation.pangle.adapter.PangleShowListener

/**
 * Shows a Pangle banner that is loaded already (the bid's ad, from the waterfall instance's
 * params): its load hands over the banner's view.
 */
internal open class PangleBannerC2SRender(protected var ad: PAGBannerAd?) : BannerAdapter {

    override var view: View? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var networkImpressionAware: Boolean = false

    override fun load() {
        // With no ad, load returns without calling either listener.
        val ad = ad ?: return
        // The listener reads showListener at each event, so a listener set after load still gets
        // the banner's events.
        ad.setAdInteractionListener(PangleShowListener({ showListener }))
        view = ad.bannerView
        loadListener?.onLoaded()
    }

    override fun destroy() {
        ad?.destroy()
        ad = null
        view = null
    }
}
