/*
 * Loads one Facebook ads banner for a placement and exposes it as a BannerAdapter. load builds a
 * new AdView and starts the request. The shared adListener publishes the view only on success and
 * routes errors, clicks and logged impressions to the core's listeners. destroy releases the SDK
 * view and clears both references, so view is null before a load succeeds and after destroy.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Application
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.facebook.utils.facebook
import com.drabenex.xmediator.mediation.facebook.utils.toAdapterLoadError
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

/**
 * The network creates it with no banner size, so it asks for the SDK's 50 dp banner.
 */
internal class FacebookBannerAdapter(
    private val application: Application,
    private val loadParams: FacebookLoadParams,
) : BannerAdapter {
    /**
     * Holds the SDK view from the moment load is called, while view stays null until that load
     * succeeds.
     */
    private var adView: AdView? = null

    override var view: View? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null

    /**
     * The SDK logs the banner's impression itself.
     */
    override var networkImpressionAware: Boolean = true

    private val adListener = object : AdListener {
        override fun onAdLoaded(ad: Ad) {
            XMediatorLogger.info(Category.facebook) { "Banner.Loaded for: ${ad.placementId}" }
            // view is assigned only here and cleared only in destroy, so it never points at a
            // banner that has not loaded.
            view = adView
            loadListener?.onLoaded()
        }

        override fun onError(ad: Ad, adError: AdError) {
            XMediatorLogger.info(Category.facebook) { "Banner.LoadOnError: Code ${adError.errorCode} - ${adError.errorMessage}" }
            loadListener?.onFailedToLoad(adError.toAdapterLoadError())
        }

        override fun onAdClicked(ad: Ad) {
            showListener?.onClicked()
        }

        override fun onLoggingImpression(ad: Ad) {
            showListener?.onNetworkImpression()
        }
    }

    override fun load() {
        // Each call makes a new AdView of the SDK's 50 dp height type and replaces adView; view
        // follows only when that ad loads.
        adView = AdView(application, loadParams.placementId, AdSize.BANNER_HEIGHT_50).also {
            it.loadAd(it.buildLoadAdConfig().withAdListener(adListener).build())
        }
    }

    override fun destroy() {
        adView?.destroy()
        adView = null
        view = null
    }
}
