/*
 * Loads one AdColony banner for a zone and exposes it as a View. load sends the request, and the
 * outcome comes back through the listener, which stores the view and then tells loadListener; a
 * request AdColony refuses to send fails at once. destroy releases the view and clears it.
 */
package com.drabenex.xmediator.mediation.adcolony

import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyZone
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.adcolony.utils.adColony

internal class AdColonyBannerAdapter(
    private val loadParams: AdColonyLoadParams,
    private val bannerSize: BannerSize
) : BannerAdapter {
    private var adView: AdColonyAdView? = null

    override var view: View? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var networkImpressionAware: Boolean = false

    private val adViewListener = object : AdColonyAdViewListener() {
        override fun onRequestFilled(ad: AdColonyAdView) {
            XMediatorLogger.info(Category.adColony) { "Banner.Loaded for: ${loadParams.zoneId}" }
            // Both fields are set before onLoaded, so the listener finds the view ready; adView
            // keeps the AdColony type for destroy.
            adView = ad
            view = ad
            loadListener?.onLoaded()
        }

        override fun onRequestNotFilled(zone: AdColonyZone) {
            XMediatorLogger.info(Category.adColony) { "Banner.NotFilled for: ${zone.zoneID}" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorMessage = REQUEST_NOT_FILLED))
        }

        // Clicks are the only show event this adapter forwards.
        override fun onClicked(ad: AdColonyAdView) {
            showListener?.onClicked()
        }
    }

    override fun load() {
        // A sent request answers through adViewListener; a refused one is reported here at once.
        if (!AdColony.requestAdView(loadParams.zoneId, adViewListener, bannerSize.toAdColonyAdSize())) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorMessage = REQUEST_NOT_SENT))
        }
    }

    override fun destroy() {
        adView?.destroy()
        adView = null
        // Clearing view keeps the host from showing a destroyed banner.
        view = null
    }

    /**
     * This is a when expression with no else, so a new BannerSize will not compile until it gets
     * an AdColony size.
     */
    private fun BannerSize.toAdColonyAdSize(): AdColonyAdSize = when (this) {
        BannerSize.Phone -> AdColonyAdSize.BANNER
        BannerSize.Tablet -> AdColonyAdSize.LEADERBOARD
        BannerSize.Mrec -> AdColonyAdSize.MEDIUM_RECTANGLE
    }
}
