/*
 * Adapts an AdColony interstitial to the SDK's rewarded adapter. onLoad registers with the shared
 * reward router and requests the ad, the interstitial listener turns AdColony's events into load
 * and show callbacks, and onDestroy undoes both. The adapter is its own reward listener, so a
 * reward routed to it becomes onEarnReward.
 */
package com.drabenex.xmediator.mediation.adcolony

import android.app.Activity
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.adcolony.utils.adColony

/**
 * One zone's full-screen ad, served as an interstitial or as a rewarded ad. Rewards reach it
 * through the shared RewardedCallbacks, which holds it by its zone id while it is loaded.
 */
internal class AdColonyFullscreenAdapter(
    private val loadParams: AdColonyLoadParams
) : RewardedAdapter(), AdColonyRewardListener {

    /**
     * Set only when a request fills, and cleared on destroy.
     */
    private var interstitial: AdColonyInterstitial? = null

    private val interstitialListener = object : AdColonyInterstitialListener() {
        override fun onRequestFilled(ad: AdColonyInterstitial) {
            XMediatorLogger.info(Category.adColony) { "Fullscreen.Loaded for: ${loadParams.zoneId}" }
            interstitial = ad
            loadListener?.onLoaded()
        }

        override fun onRequestNotFilled(zone: AdColonyZone) {
            XMediatorLogger.info(Category.adColony) { "Fullscreen.NotFilled for: ${zone.zoneID}" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorMessage = REQUEST_NOT_FILLED))
        }

        // AdColony counts its impression when the ad opens.
        override fun onOpened(ad: AdColonyInterstitial) {
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onClicked(ad: AdColonyInterstitial) {
            showListener?.onClicked()
        }

        override fun onClosed(ad: AdColonyInterstitial) {
            showListener?.onDismissed()
        }
    }

    override fun onReward(adColonyReward: AdColonyReward) {
        rewardListener?.onEarnReward()
    }

    /**
     * True only for a loaded ad that has not expired; with no ad the comparison is null == false,
     * which is false.
     */
    override fun isReady(): Boolean = interstitial?.isExpired == false

    override fun onLoad() {
        // Registered before the request and kept until onDestroy, also when the request is not
        // sent.
        rewardedCallbacks.add(loadParams.zoneId, this)
        // AdColony refuses to send a request before configure succeeded.
        if (!AdColony.requestInterstitial(loadParams.zoneId, interstitialListener)) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorMessage = REQUEST_NOT_SENT))
        }
    }

    override fun onShowed(activity: Activity) {
        // Fails as NOT_READY both when no ad is loaded and when AdColony's show returns false.
        if (interstitial?.show() != true) {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorName = "NOT_READY"))
        }
    }

    override fun onDestroy() {
        // The router entry is removed with the same zone id and adapter it was added with; nulling
        // the ad afterwards makes isReady false.
        rewardedCallbacks.remove(loadParams.zoneId, this)
        interstitial?.destroy()
        interstitial = null
    }

    /**
     * Shared by every instance and created on first use.
     */
    companion object {
        /**
         * AdColony has a single reward listener, so one router serves every adapter.
         */
        private val rewardedCallbacks by lazy { RewardedCallbacks() }
    }
}

/**
 * Error texts shared by the banner and full-screen adapters of this package.
 */
internal const val REQUEST_NOT_FILLED = "REQUEST_NOT_FILLED"
internal const val REQUEST_NOT_SENT = "REQUEST_NOT_SENT"
