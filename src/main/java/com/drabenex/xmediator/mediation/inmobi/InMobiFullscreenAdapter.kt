/*
 * Loads and shows an InMobi interstitial for one placement and reports its life cycle to the
 * listeners inherited from RewardedAdapter. onLoad builds a new InMobiInterstitial bound to
 * adListener and starts the request. The listener's callbacks send load results to loadListener;
 * display, impression, click and dismissal to showListener; and unlocked rewards to
 * rewardListener. isReady asks the SDK object, so it reads false before any load and after
 * onDestroy.
 */
package com.drabenex.xmediator.mediation.inmobi

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.inmobi.utils.inMobi
import com.drabenex.xmediator.mediation.inmobi.utils.toAdapterLoadError
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

/**
 * One placement's full-screen ad, served as an interstitial or as a rewarded ad.
 */
internal class InMobiFullscreenAdapter(
    private val application: Application,
    private val loadParams: InMobiLoadParams,
) : RewardedAdapter() {
    /**
     * Set by onLoad and cleared by onDestroy; isReady and onShowed read it.
     */
    private var interstitial: InMobiInterstitial? = null

    private val adListener = object : InterstitialAdEventListener() {
        override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
            XMediatorLogger.info(Category.inMobi) { "Fullscreen.Loaded for: ${loadParams.placementId}" }
            loadListener?.onLoaded()
        }

        override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            XMediatorLogger.info(Category.inMobi) { "Fullscreen.LoadOnError for: ${loadParams.placementId} - ${status.statusCode}" }
            loadListener?.onFailedToLoad(status.toAdapterLoadError())
        }

        override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
            showListener?.onShowed()
        }

        override fun onAdDisplayFailed(ad: InMobiInterstitial) {
            // The SDK gives no reason for this failure, so a fixed name marks it.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorName = "DISPLAY_FAILED"))
        }

        override fun onAdImpression(ad: InMobiInterstitial) {
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked(ad: InMobiInterstitial, params: MutableMap<Any, Any>) {
            showListener?.onClicked()
        }

        override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: MutableMap<Any, Any>) {
            // The contents of the rewards map are not passed on: any unlock counts as one earned
            // reward.
            rewardListener?.onEarnReward()
        }

        override fun onAdDismissed(ad: InMobiInterstitial) {
            showListener?.onDismissed()
        }
    }

    override fun isReady(): Boolean = interstitial?.isReady == true

    override fun onLoad() {
        interstitial = InMobiInterstitial(application, loadParams.placementId, adListener).also { it.load() }
    }

    override fun onShowed(activity: Activity) {
        // show() returns Unit, so the elvis branch runs only when no interstitial exists, that is,
        // before onLoad or after onDestroy.
        interstitial?.show() ?: showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorName = "NOT_LOADED"))
    }

    override fun onDestroy() {
        interstitial = null
    }
}
