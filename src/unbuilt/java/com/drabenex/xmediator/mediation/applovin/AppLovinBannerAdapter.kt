/*
 * Adapts an AppLovin banner to the BannerAdapter contract. load builds an AppLovinAdView for the
 * configured zone and size, attaches three AppLovin listeners, requests an ad and publishes the
 * view. The listeners turn AppLovin callbacks into calls on loadListener and showListener. Each of
 * those calls is null-checked, so callers must assign the listeners before load for events to
 * reach them. destroy acts on the last view built by load.
 */
package com.drabenex.xmediator.mediation.applovin

import android.content.Context
import android.view.View

import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinAdViewDisplayErrorCode
import com.applovin.adview.AppLovinAdViewEventListener
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.utils.appLovin

internal class AppLovinBannerAdapter(
    private val appLovinSdk: AppLovinSdk,
    private val loadParams: AppLovinLoadParams,
    private val context: Context,
    private val bannerSize: BannerSize
) : BannerAdapter {

    /**
     * Null until load runs; it is assigned after loadNextAd, so it holds the view while the
     * request is still pending.
     */
    override var view: View? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Fixed at false; nothing in this class changes it.
     */
    override var networkImpressionAware: Boolean = false

    /**
     * Keeps the latest view built by load so that destroy can reach it; destroy does nothing
     * before the first load.
     */
    private var appLovinAdView: AppLovinAdView? = null
    private val tag: String = "Banner"

    override fun destroy() {
        XMediatorLogger.debug(Category.appLovin) { "$tag onDestroy zoneId: ${loadParams.zoneId}" }
        appLovinAdView?.destroy()
    }

    override fun load() {
        XMediatorLogger.debug(Category.appLovin) { "$tag onLoaded zoneId: ${loadParams.zoneId}" }
        val banner = AppLovinAdView(appLovinSdk, getBannerSize(), loadParams.zoneId, context)
        appLovinAdView = banner
        // Gives the view a generated id so it can be found inside a view hierarchy.
        banner.id = View.generateViewId()
        banner.setAdLoadListener(appLovinLoadListener)
        banner.setAdViewEventListener(appLovinEventListener)
        banner.setAdClickListener(appLovinClickListener)
        // The listeners are attached before this request so that its result callbacks are not
        // missed.
        banner.loadNextAd()
        view = banner
    }

    /**
     * Maps Phone to BANNER, Tablet to LEADER and Mrec to MREC.
     */
    private fun getBannerSize() : AppLovinAdSize {
        return when (bannerSize) {
            BannerSize.Phone -> AppLovinAdSize.BANNER
            BannerSize.Tablet -> AppLovinAdSize.LEADER
            BannerSize.Mrec -> AppLovinAdSize.MREC
        }
    }

    /**
     * Property initializers run during construction, so this listener exists before load can
     * attach it. Success reports an empty AdapterLoadInfo, and failure wraps AppLovin's integer
     * code in RequestFailed.
     */
    private val appLovinLoadListener = object : AppLovinAdLoadListener {
        override fun adReceived(ad: AppLovinAd) {
            XMediatorLogger.debug(Category.appLovin) { "$tag adReceived zoneId: ${ad.zoneId}" }
            loadListener?.onLoaded(AdapterLoadInfo())
        }

        override fun failedToReceiveAd(errorCode: Int) {
            XMediatorLogger.debug(Category.appLovin) { "$tag failedToReceiveAd errorCode: $errorCode" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode))
        }
    }

    /**
     * A banner opening full screen is reported as shown, and closing is reported as dismissed;
     * leaving the application is only logged.
     */
    private val appLovinEventListener = object : AppLovinAdViewEventListener {
        override fun adOpenedFullscreen(ad: AppLovinAd, adView: AppLovinAdView) {
            XMediatorLogger.debug(Category.appLovin) { "$tag adOpenedFullscreen zoneId: ${ad.zoneId}" }
            showListener?.onShowed()
        }

        override fun adClosedFullscreen(ad: AppLovinAd, adView: AppLovinAdView) {
            XMediatorLogger.debug(Category.appLovin) { "$tag adClosedFullscreen zoneId: ${ad.zoneId}" }
            showListener?.onDismissed()
        }

        override fun adLeftApplication(ad: AppLovinAd, adView: AppLovinAdView) {
            XMediatorLogger.debug(Category.appLovin) { "$tag adLeftApplication zoneId: ${ad.zoneId}" }
        }

        override fun adFailedToDisplay(ad: AppLovinAd, adView: AppLovinAdView, code: AppLovinAdViewDisplayErrorCode) {
            // The display error code is logged but not passed on; the caller receives a generic
            // ShowFailed.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed())
            XMediatorLogger.warning(Category.appLovin) { "adFailedToDisplay: ${code.name}" }
        }
    }

    /**
     * Each click AppLovin reports is forwarded once to showListener.
     */
    private val appLovinClickListener = AppLovinAdClickListener {
        XMediatorLogger.debug(Category.appLovin) { "$tag onClicked zoneId: ${it.zoneId}" }
        showListener?.onClicked()
    }
}
