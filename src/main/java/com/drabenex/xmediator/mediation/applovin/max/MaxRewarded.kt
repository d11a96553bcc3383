/*
 * Wraps an AppLovin MAX rewarded ad unit so the mediation core can load, show and reward through
 * it. loadAd first claims the ad unit in a registry shared by all instances. It then creates the
 * SDK ad, attaches one inner listener for both ad and revenue events, and calls load(), which
 * applies the local extra parameters and sends the request. SDK callbacks go to three listeners:
 * the internal Listener for the load result, showListener for display events and rewardListener
 * for the reward. The registry claim is released on load failure, display failure, hide or
 * destroy, so the ad unit can then be loaded again.
 */
package com.drabenex.xmediator.mediation.applovin.max

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.adapters.Rewardable
import com.drabenex.xmediator.core.domain.mediation.adapters.Showable
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.XMediatorMaxMediationNetwork
import com.drabenex.xmediator.mediation.applovin.utils.MaxPreloadedAd
import com.drabenex.xmediator.mediation.applovin.utils.maxWaterfall

class MaxRewarded(
    private val adUnitId: String,
    private val activity: Activity,
    private val appLovinSdk: AppLovinSdk,
    private val category: Category,
    private val localExtraParams: Map<String, Any?>
) : Showable, Loadable, Rewardable, ShowableFromAdSpace {

    companion object {
        /**
         * Lives in the companion, so every instance shares it; loadAd stops with ALREADY_LOADED
         * when addInstanceInUse returns false for this ad unit.
         */
        private val preloadedAds = MaxPreloadedAd<MaxRewarded>()
    }

    override var loadListener: LoadableListener? = null
    override var rewardListener: RewardListener? = null
    override var showListener: AdapterShowListener? = null

    private var rewardedAd: MaxRewardedAd? = null
    /**
     * Set by loadAd and used only for the load result; display events go to showListener instead.
     */
    private var listener: Listener? = null

    private val baseLog get() = "Bid id:  $adUnitId ad type: Rewarded"

    interface Listener {
        fun onLoadSuccess(ad: MaxAd)
        fun onLoadError(error: AdapterLoadError)
    }

    /**
     * Stays false until loadAd has created the SDK ad, because rewardedAd is null before that.
     */
    override fun isReady(): Boolean = rewardedAd?.isReady ?: false

    override fun destroy() {
        // The SDK ad is destroyed only when the network-wide flag is set, but the registry claim
        // is released in both cases.
        if (XMediatorMaxMediationNetwork.destroyFullscreen) {
            XMediatorLogger.debug(category) { "$baseLog destroy" }
            rewardedAd?.destroy()
        }
        unregisterAd()
    }

    /**
     * When loadAd has not run yet, rewardedAd is null and both the parameter loop and loadAd do
     * nothing.
     */
    override fun load() {
        localExtraParams.forEach { (key, value) ->
            rewardedAd?.setLocalExtraParameter(key, value)
        }
        rewardedAd?.loadAd()
    }

    internal fun loadAd(listener: Listener) {
        this.listener = listener

        // The claim is checked before any SDK object is created, so a rejected second load returns
        // without touching the ad that already holds the unit.
        if (!preloadedAds.addInstanceInUse(adUnitId, this)) {
            XMediatorLogger.error(category) { "$baseLog already loaded" }
            listener.onLoadError(AdapterLoadError.RequestFailed(errorMessage = "ALREADY_LOADED"))
            return
        }

        val maxRewardedAd = MaxRewardedAd.getInstance(adUnitId, appLovinSdk, activity)

        // One MaxListener object acts as both the ad listener and the revenue listener, so every
        // callback reaches this instance's listeners.
        MaxListener().let { listener ->
            maxRewardedAd.setListener(listener)
            maxRewardedAd.setRevenueListener(listener)
        }

        // Must be assigned before load(), because load() reads rewardedAd; in the other order no
        // request would be sent.
        rewardedAd = maxRewardedAd
        load()
    }

    /**
     * The ad space is passed as the first argument of showAd, together with the caller's activity.
     */
    override fun onShowed(activity: Activity, adSpace: String) {
        rewardedAd?.showAd(adSpace, activity)
    }

    /**
     * The activity parameter is not used here; the SDK's no-argument showAd is called.
     */
    override fun show(activity: Activity) {
        rewardedAd?.showAd()
    }

    private fun unregisterAd() {
        preloadedAds.removeInstance(adUnitId, this)
    }

    private inner class MaxListener : MaxRewardedAdListener, MaxAdRevenueListener {
        override fun onAdClicked(ad: MaxAd) {
            XMediatorLogger.debug(category) { "$baseLog onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            XMediatorLogger.error(category) { "$baseLog onAdDisplayFailed with error: ${error.x3mDescription()}" }
            // The claim is released before the listener is told, so a listener that reloads from
            // this callback is not rejected as ALREADY_LOADED.
            unregisterAd()
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.code, error.message))
        }

        override fun onAdDisplayed(ad: MaxAd) {
            XMediatorLogger.debug(category) { "$baseLog onAdDisplayed" }
            showListener?.onShowed()
        }

        override fun onAdHidden(ad: MaxAd) {
            XMediatorLogger.debug(category) { "$baseLog onAdHidden" }
            // A finished showing frees the ad unit before onDismissed runs, as in the
            // display-failure path.
            unregisterAd()
            showListener?.onDismissed()
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            XMediatorLogger.info(category) { "$baseLog onAdLoadFailed with error: ${error.x3mDescription()}" }
            XMediatorLogger.info(Category.maxWaterfall) { "Failed: ${error.waterfall}" }
            // A failed load frees the claim at once, because no ad exists to show or hide later.
            unregisterAd()
            listener?.onLoadError(
                AdapterLoadError.RequestFailed(
                    errorCode = error.code,
                errorMessage = error.message,
                networkErrorMessage = error.mediatedNetworkErrorMessage
                )
            )
        }

        override fun onAdLoaded(ad: MaxAd) {
            XMediatorLogger.info(category) { "$baseLog - Loaded  with bidInfo: ${ad.x3mDescription()}" }
            XMediatorLogger.info(Category.maxWaterfall) { "Load: ${ad.waterfall}" }
            // The claim is kept after a successful load; it is freed later by hide, display
            // failure or destroy.
            listener?.onLoadSuccess(ad)
        }

        override fun onAdRevenuePaid(ad: MaxAd) {
            XMediatorLogger.info(category) { "$baseLog - onAdRevenuePaid  with bidInfo: ${ad.x3mDescription()}" }
            // The revenue-paid callback is what reports the network impression to the show
            // listener.
            showListener?.onNetworkImpression()
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            XMediatorLogger.debug(category) { "$baseLog onUserRewarded" }
            rewardListener?.onEarnReward()
        }
    }

}
