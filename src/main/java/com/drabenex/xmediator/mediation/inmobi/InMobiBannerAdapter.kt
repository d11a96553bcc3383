/*
 * Wraps one InMobi banner placement as a mediation banner adapter. Each call to load creates a new
 * InMobiBanner, sizes it and starts the request. The SDK then reports through adListener: a
 * success publishes the banner itself as view and then tells loadListener, and a failure passes
 * the status code on as a load error. Impressions and clicks go to showListener. destroy releases
 * the SDK banner and clears both references.
 */
package com.drabenex.xmediator.mediation.inmobi

import android.app.Application
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.inmobi.utils.inMobi
import com.drabenex.xmediator.mediation.inmobi.utils.toAdapterLoadError
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

internal class InMobiBannerAdapter(
    private val application: Application,
    private val loadParams: InMobiLoadParams,
    private val bannerSize: BannerSize,
) : BannerAdapter {
    /**
     * The SDK banner of the latest load; null before the first load and after destroy.
     */
    private var banner: InMobiBanner? = null

    override var view: View? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null

    /**
     * The SDK counts the banner's impression itself.
     */
    override var networkImpressionAware: Boolean = true

    private val adListener = object : BannerAdEventListener() {
        override fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {
            XMediatorLogger.info(Category.inMobi) { "Banner.Loaded for: ${loadParams.placementId}" }
            // The view is set before onLoaded, so a listener that reads it there finds the loaded
            // banner.
            view = ad
            loadListener?.onLoaded()
        }

        override fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
            XMediatorLogger.info(Category.inMobi) { "Banner.LoadOnError for: ${loadParams.placementId} - ${status.statusCode}" }
            loadListener?.onFailedToLoad(status.toAdapterLoadError())
        }

        override fun onAdImpression(ad: InMobiBanner) {
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked(ad: InMobiBanner, params: MutableMap<Any, Any>) {
            showListener?.onClicked()
        }
    }

    override fun load() {
        // The listener and size are set before load, so the request carries the size asked for and
        // its callbacks reach adListener.
        banner = InMobiBanner(application, loadParams.placementId).also {
            it.setListener(adListener)
            it.setBannerSize(bannerSize.width, bannerSize.height)
            it.load()
        }
    }

    /**
     * Callable before any load or twice in a row: the null-safe call then does nothing.
     */
    override fun destroy() {
        banner?.destroy()
        banner = null
        view = null
    }
}
