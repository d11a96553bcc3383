/*
 * Runs one Facebook rewarded video through the onLoad, onShowed and onDestroy hooks of
 * RewardedAdapter. onLoad starts a fresh request. The listener sends load results to loadListener,
 * show events to showListener and the reward to rewardListener. The reward comes on video
 * completion, separate from the close that later reports the dismiss. A missing ad, or one the SDK
 * refuses to show, reports NOT_READY.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.facebook.utils.facebook
import com.drabenex.xmediator.mediation.facebook.utils.toAdapterLoadError
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

internal class FacebookRewardedAdapter(
    private val application: Application,
    private val loadParams: FacebookLoadParams,
) : RewardedAdapter() {
    private var rewardedVideoAd: RewardedVideoAd? = null

    private val adListener = object : RewardedVideoAdListener {
        override fun onAdLoaded(ad: Ad) {
            XMediatorLogger.info(Category.facebook) { "Rewarded.Loaded for: ${ad.placementId}" }
            loadListener?.onLoaded()
        }

        override fun onError(ad: Ad, adError: AdError) {
            XMediatorLogger.info(Category.facebook) { "Rewarded.LoadOnError: Code ${adError.errorCode} - ${adError.errorMessage}" }
            loadListener?.onFailedToLoad(adError.toAdapterLoadError())
        }

        // A rewarded video tells no display of its own; its impression is the show.
        override fun onLoggingImpression(ad: Ad) {
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked(ad: Ad) {
            showListener?.onClicked()
        }

        override fun onRewardedVideoCompleted() {
            // Completion is the only reward signal here, so a video closed before it completes
            // earns nothing.
            rewardListener?.onEarnReward()
        }

        override fun onRewardedVideoClosed() {
            showListener?.onDismissed()
        }
    }

    /**
     * A null ad, or one the SDK has not finished loading, reads as not ready.
     */
    override fun isReady(): Boolean = rewardedVideoAd?.isAdLoaded == true

    override fun onLoad() {
        rewardedVideoAd = RewardedVideoAd(application, loadParams.placementId).also {
            it.loadAd(it.buildLoadAdConfig().withAdListener(adListener).build())
        }
    }

    override fun onShowed(activity: Activity) {
        // A refused show and a missing ad both report NOT_READY through showListener.
        if (rewardedVideoAd?.show() != true) {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorName = "NOT_READY"))
        }
    }

    override fun onDestroy() {
        // After this, isReady is false and a show fails until onLoad runs again.
        rewardedVideoAd?.destroy()
        rewardedVideoAd = null
    }
}
