/*
 * Exposes a MaxBanner that won its bid through the BannerAdapter interface. The listener
 * properties read and write straight through to that banner. load makes no request and only
 * reports the state the bidding load left behind.
 */
package com.drabenex.xmediator.mediation.applovin.max

import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * Makes no ad request of its own; it hands on the banner that won the bid, already loaded.
 */
internal class MaxBannerAdapter(params: BannerParams) : BannerAdapter {
    private val banner = params.ad

    override var loadListener: LoadableListener?
        get() = banner.maxBanner.loadListener
        set(value) {
            banner.maxBanner.loadListener = value
        }
    override var showListener: AdapterShowListener?
        get() = banner.maxBanner.showListener
        set(value) {
            banner.maxBanner.showListener = value
        }
    /**
     * Read once when the adapter is built, so it holds the banner's view from that moment.
     */
    override var view: View? = banner.maxBanner.view
    override var networkImpressionAware: Boolean = banner.maxBanner.networkImpressionAware

    override fun load() {
        // A banner whose bidding load failed, or that was destroyed, is not ready, and load then
        // reports Unexpected instead of loading again.
        if (banner.maxBanner.isReady()) {
            loadListener?.onLoaded(banner.loadInfo)
        } else {
            loadListener?.onFailedToLoad(AdapterLoadError.Unexpected)
        }
    }

    override fun destroy() {
        banner.maxBanner.destroy()
    }
}
