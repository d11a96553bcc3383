/*
 * Wraps a LevelPlay interstitial so the mediation layer can load, show and destroy it. onLoad
 * applies the price floor and APS data, then builds the ad with the shared Listener and starts
 * loading. That Listener relays load, show, click and dismiss callbacks to loadListener and
 * showListener. It also receives IronSource impression data, filtered by the auctionId it stores
 * when an ad loads. onDestroy unregisters the listener and drops the ad, so later show calls do
 * nothing and isReady is false.
 */
package com.drabenex.xmediator.mediation.levelplay.interstitial

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayNewAPILoadParams
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.setPriceFloorForAdType
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

internal class LevelPlayNewAPIInterstitialAdapter(
    private val loadParams: LevelPlayNewAPILoadParams
) : InterstitialAdapter(), ShowableFromAdSpace {
    private var interstitial: LevelPlayInterstitialAd? = null
    /**
     * Last auction id reported by onAdLoaded or onAdInfoChanged; it stays null until a load
     * succeeds.
     */
    private var auctionId: String? = null
    /**
     * One instance serves as both the ad listener and the impression listener, so onDestroy can
     * remove that same object.
     */
    private val listener = Listener()

    private inner class Listener : LevelPlayInterstitialAdListener, ImpressionDataListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            auctionId = adInfo.auctionId
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdLoaded: $adInfo" }
            // The ad network name is passed as creativeId, and the eCPM goes into the extras map.
            loadListener?.onLoaded(AdapterLoadInfo(creativeId = adInfo.adNetwork, extras = adInfo.getEcpm().toExtrasMap()))
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdLoadFailed: $error" }
            // LevelPlay's error code and message are passed unchanged into RequestFailed.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage))
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdDisplayed: $adInfo" }
            showListener?.onShowed()
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            XMediatorLogger.warning(Category.levelPlay) { "~Interstitial onAdDisplayFailed: $error - $adInfo" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.errorCode, error.errorMessage))
        }

        // Keeping auctionId current here lets later impressions of the updated ad still pass the
        // filter in onImpressionSuccess.
        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            auctionId = adInfo.auctionId
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdInfoChanged: $adInfo" }
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdClicked: $adInfo" }
            showListener?.onClicked()
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdClosed: $adInfo" }
            showListener?.onDismissed()
        }

        // The listener is added on IronSource itself, so impressions from other ads can arrive
        // here too.
        override fun onImpressionSuccess(impressionData: ImpressionData) {
            // Only impressions of this ad's auction are reported.
            if (impressionData.adFormat == "interstitial" && impressionData.auctionId == auctionId) {
                XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdImpression: $impressionData" }
                showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
            }
        }
    }

    /**
     * False before onLoad, after onDestroy, or while LevelPlay has no ad ready.
     */
    override val isReady: Boolean
        get() = interstitial?.isAdReady() ?: false

    override fun onDestroy() {
        // Unregisters and detaches both listeners, so no callback reaches loadListener or
        // showListener after destruction.
        IronSource.removeImpressionDataListener(listener)
        interstitial?.setListener(null)
        interstitial = null
    }

    override fun onLoad() {
        // The floor and APS data are set before the ad is created and loaded, so this request uses
        // them.
        setPriceFloorForAdType(IronSource.AD_UNIT.INTERSTITIAL, loadParams.priceFloor)
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
        interstitial = LevelPlayInterstitialAd(loadParams.adUnitId).apply { setListener(listener) }
        interstitial?.loadAd()
        IronSource.addImpressionDataListener(listener)
    }

    override fun onShowed(activity: Activity) {
        internalShow(activity)
    }

    override fun onShowed(activity: Activity, adSpace: String) {
        internalShow(activity, adSpace)
    }

    /**
     * A null adSpace shows the ad without one; if the ad was never loaded or was destroyed,
     * nothing is shown and no show callback fires.
     */
    private fun internalShow(activity: Activity, adSpace: String? = null) {
        interstitial?.showAd(activity, adSpace)
    }
}
