/*
 * Wraps a MaxBanner as a BannerAdapter. Both listener properties read and write straight through
 * to the banner, so what is set here is what the banner holds. load() starts the banner's load. On
 * success it refreshes view and reports the creative id, the network name and the ad's ecpm under
 * reported_ecpm. On failure it forwards the error.
 */
package com.drabenex.xmediator.mediation.applovin.max.postbid

import android.view.View
import com.applovin.mediation.MaxAd
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.applovin.max.MaxBanner
import com.drabenex.xmediator.mediation.applovin.max.getEcpm

internal class MaxPostbidBannerAdapter(private val banner: MaxBanner) : BannerAdapter {

    override var loadListener: LoadableListener?
        get() = banner.loadListener
        set(value) {
            banner.loadListener = value
        }
    override var showListener: AdapterShowListener?
        get() = banner.showListener
        set(value) {
            banner.showListener = value
        }

    /**
     * view is copied from the banner once at construction and replaced only on a successful load.
     * networkImpressionAware is copied once and never refreshed here.
     */
    override var view: View? = banner.view
    override var networkImpressionAware: Boolean = banner.networkImpressionAware

    override fun destroy() {
        banner.destroy()
    }

    override fun load() {
        banner.loadAd(object : MaxBanner.Listener {

            override fun onLoadSuccess(ad: MaxAd) {
                // Picks up the banner's view as it stands once the load has succeeded, before the
                // load listener hears of it.
                view = banner.view
                // loadListener is read from the banner when the callback fires, so a listener set
                // after load() began still gets the result. If none is set, the result is dropped.
                loadListener?.onLoaded(
                    AdapterLoadInfo(
                        creativeId = ad.creativeId,
                        networkName = ad.networkName,
                        returnedExtras = mapOf("reported_ecpm" to ad.getEcpm()),
                    )
                )
            }

            override fun onLoadError(error: AdapterLoadError) {
                loadListener?.onFailedToLoad(error)
            }
        })
    }
}
