/*
 * Adapts a LevelPlay rewarded ad object to the mediation `RewardedAdapter` contract. `onLoad` sets
 * the price floor and APS data, creates the ad with one inner `Listener`, starts the load and
 * registers that same listener for IronSource impression data. The `Listener` passes LevelPlay
 * callbacks on to the base class's load, show and reward listeners. It also records the auction id
 * from load and info-change events so that impression events can be matched to this ad.
 * `onDestroy` unregisters and detaches the listener and drops the ad.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.ecpm
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.LevelPlayNewAPILoadParams
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.drabenex.xmediator.mediation.levelplay.setPriceFloorForAdType
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

internal class LevelPlayNewAPIRewardedAdapter(
    private val loadParams: LevelPlayNewAPILoadParams
) : RewardedAdapter(), ShowableFromAdSpace {

    /**
     * Null before `onLoad` and after `onDestroy`; in that state showing does nothing and `isReady`
     * reports false.
     */
    private var rewarded: LevelPlayRewardedAd? = null
    private val listener = Listener()
    /**
     * Written by `onAdLoaded` and `onAdInfoChanged` and read by `onImpressionSuccess`. While it is
     * still null, any impression that carries a non-null auction id fails the match.
     */
    private var auctionId: String? = null

    override fun onLoad() {
        // Floor and APS network data are configured before the ad object is created and its load
        // starts.
        setPriceFloorForAdType(IronSource.AD_UNIT.REWARDED_VIDEO, loadParams.priceFloor)
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
        rewarded = LevelPlayRewardedAd(loadParams.adUnitId).apply {
            setListener(listener)
        }
        rewarded?.loadAd()
        // Registered on the global IronSource object rather than on the ad, so `onDestroy` must
        // remove it explicitly.
        IronSource.addImpressionDataListener(listener)
    }

    override fun onShowed(activity: Activity) {
        internalShow(activity = activity)
    }

    override fun onShowed(activity: Activity, adSpace: String) {
        internalShow(activity = activity, adSpace = adSpace)
    }

    /**
     * `adSpace` stays null when the overload without an ad space is used, and it is passed to
     * `showAd` unchanged.
     */
    private fun internalShow(activity: Activity, adSpace: String? = null) {
        rewarded?.showAd(activity, adSpace)
    }

    /**
     * Undoes `onLoad` in reverse. It unregisters the impression listener, detaches the ad listener
     * and then clears the reference, so no further callbacks reach this adapter through them.
     */
    override fun onDestroy() {
        IronSource.removeImpressionDataListener(listener)
        this.rewarded?.setListener(null)
        this.rewarded = null
    }

    /**
     * Falls back to false when no ad object exists.
     */
    override val isReady: Boolean get() = rewarded?.isAdReady ?: false

    /**
     * One instance serves as both the ad listener and the global impression listener, and it
     * shares `auctionId` with the outer adapter.
     */
    private inner class Listener : LevelPlayRewardedAdListener, ImpressionDataListener {

        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            auctionId = adInfo.auctionId
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdLoaded: $adInfo" }
            // `demandSource` comes from the network that filled the ad and `extras` from its eCPM;
            // if no load listener is set, the result is dropped.
            loadListener?.onLoaded(
                AdapterLoadInfo(
                    demandSource = adInfo.adNetwork, extras = adInfo.ecpm.toExtrasMap()
                )
            )
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdLoadFailed: $error" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    networkCode = error.errorCode, networkMessage = error.errorMessage
                )
            )
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdDisplayed: $adInfo" }
            showListener?.onShowed()
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            XMediatorLogger.warning(Category.levelPlay) { "#Rewarded onAdDisplayFailed: $error - $adInfo" }

            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    networkCode = error.errorCode, networkMessage = error.errorMessage
                )
            )
        }

        /**
         * Keeps `auctionId` current, so later impressions are matched against the new auction.
         */
        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            auctionId = adInfo.auctionId
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdInfoChanged: $adInfo" }
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdClicked: $adInfo" }
            showListener?.onClicked()
        }

        override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdRewarded: $reward - $adInfo" }
            rewardListener?.onEarnReward()
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdClosed: $adInfo" }
            showListener?.onDismissed()
        }

        override fun onImpressionSuccess(impressionData: ImpressionData) {
            // Only impressions of this rewarded ad's auction are reported
            if (impressionData.adFormat == "rewarded_video" && impressionData.auctionId == auctionId) {
                XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdImpression: $impressionData" }
                showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
            }
        }
    }
}
