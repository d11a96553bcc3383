/*
 * Loads and shows one IronSource banner for a given instance id and bidding payload. load builds a
 * BannerAdRequest from the held activity and the mapped size, then hands it to BannerAdLoader
 * together with the inner Listener. On success, the Listener stores the returned view, registers
 * itself on it for shown and click events, and reports the ad id to loadListener. destroy detaches
 * and releases that view.
 */
package com.drabenex.xmediator.mediation.ironsource.bidding

import android.app.Activity
import android.view.View

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.AdSize
import com.unity3d.ironsourceads.banner.BannerAdLoader
import com.unity3d.ironsourceads.banner.BannerAdLoaderListener
import com.unity3d.ironsourceads.banner.BannerAdRequest
import com.unity3d.ironsourceads.banner.BannerAdView
import com.unity3d.ironsourceads.banner.BannerAdViewListener

import java.lang.ref.WeakReference

/**
 * IronSource xMediator [BannerAdapter] implementation for bidding Ads
 */
internal class IronSourceBannerBiddingAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val instanceId: String,
    private val payload: String,
    private val bannerSize: BannerSize,
) : BannerAdapter {

    /**
     * Set by the caller before load; with no listener set, load results are dropped.
     */
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var networkImpressionAware: Boolean = false
    /**
     * Null until a load succeeds and again after destroy; the host reads it to place the banner.
     */
    override var view: View? = null
    private var bannerView: BannerAdView? = null
    /**
     * One Listener instance serves as both the loader callback and the view listener, so load and
     * show events reach the same adapter state.
     */
    private val listener = Listener()

    /**
     * Mrec maps to medium rectangle and Tablet to leaderboard; Phone and any other size fall back
     * to the standard banner.
     */
    private fun toAdSize(adSize: BannerSize): AdSize = if (adSize == BannerSize.Mrec) {
        AdSize.mediumRectangle()
    } else if(adSize == BannerSize.Phone) {
        AdSize.banner()
    } else if(adSize == BannerSize.Tablet){
        AdSize.leaderboard()
    }else {
        AdSize.banner()
    }

    /**
     * The view's listener is detached and the view destroyed. The listener passed to
     * BannerAdLoader is not cleared.
     */
    override fun destroy() {
        bannerView?.setListener(null)
        bannerView?.destroy()
        bannerView = null
        view = null
    }

    override fun load() {
        XMediatorLogger.debug(Category.ironSource) { "Banner bidding adapter load() called" }
        val activity = activityWeakReference.get()
        // A collected activity fails the load at once with code MISSING_ACTIVITY, and no SDK
        // request is made.
        if (activity == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(
                null,
                "MISSING_ACTIVITY",
                null
            ))
        } else {
            val adRequest = BannerAdRequest.Builder(activity, instanceId, payload, toAdSize(bannerSize)).build()
            BannerAdLoader.loadAd(adRequest, listener)
        }
    }

    private inner class Listener : BannerAdLoaderListener, BannerAdViewListener {

        override fun onBannerAdLoaded(bannerAdView: BannerAdView) {
            XMediatorLogger.info(Category.ironSource) { "onBannerAdLoaded: ${bannerAdView.adInfo}" }
            // Registering here is what routes later shown and click callbacks to showListener.
            bannerAdView.setListener(this)
            bannerView = bannerAdView
            view = bannerView
            // The SDK ad id becomes the load info reported to the caller.
            loadListener?.onLoaded(AdapterLoadInfo(bannerAdView.adInfo.adId))
        }

        override fun onBannerAdLoadFailed(error: IronSourceError) {
            XMediatorLogger.info(Category.ironSource) { "onBannerAdLoadFailed: $error" }
            // The SDK error code and message are forwarded, and the middle field stays null.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(
                error.errorCode,
                null,
                error.errorMessage
            ))
        }

        override fun onBannerAdShown(bannerAd: BannerAdView) {
            XMediatorLogger.debug(Category.ironSource) { "onBannerAdShown: ${bannerAd.adInfo}" }
            showListener?.onShowed()
        }

        override fun onBannerAdClicked(bannerAd: BannerAdView) {
            XMediatorLogger.debug(Category.ironSource) { "onBannerAdClicked: ${bannerAd.adInfo}" }
            showListener?.onClicked()
        }
    }
}
