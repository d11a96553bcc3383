/*
 * Wraps one AppLovin MAX interstitial for the mediator. loadAd stores a load listener, builds a
 * new MaxInterstitialAd and attaches one inner callback object to it as both the ad listener and
 * the revenue listener. It then calls load, which applies the local extra parameters and requests
 * the ad. Load results go to the Listener passed to loadAd, while display, click, hide and revenue
 * events go to showListener. Every other operation acts on interstitialAd and does nothing until
 * loadAd has created it.
 */
package com.drabenex.xmediator.mediation.applovin.max

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.adapters.Showable
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.XMediatorMaxMediationNetwork
import com.drabenex.xmediator.mediation.applovin.utils.maxWaterfall

class MaxInterstitial(
    private val adUnitId: String,
    private val activity: Activity,
    private val appLovinSdk: AppLovinSdk,
    private val category: Category,
    private val localExtraParams: Map<String, Any?>
) : Showable, Loadable, ShowableFromAdSpace {

    private var interstitialAd: MaxInterstitialAd? = null
    private val baseLog get() = "bid id:  $adUnitId ad type: Interstitial"
    override var showListener: AdapterShowListener? = null
    override var loadListener: LoadableListener? = null
    private var listener: Listener? = null

    override fun destroy() {
        if (XMediatorMaxMediationNetwork.destroyFullscreen) {
            XMediatorLogger.debug(category) { "$baseLog destroy" }
            interstitialAd?.destroy()
        }
    }

    /**
     * Reports false before loadAd has created the ad.
     */
    override fun isReady() = interstitialAd?.isReady ?: false

    override fun load() {
        // Extra parameters are applied again on every load and always before the request is sent.
        localExtraParams.forEach { (key, value) ->
            interstitialAd?.setLocalExtraParameter(key, value)
        }
        interstitialAd?.loadAd()
    }

    override fun show(activity: Activity) {
        // Shows with no ad space; the activity argument is not passed to MAX here.
        interstitialAd?.showAd()
    }

    override fun onShowed(activity: Activity, adSpace: String) {
        // Passes the ad space and the caller's activity, unlike show, which uses neither.
        interstitialAd?.showAd(adSpace, activity)
    }

    /**
     * Each call builds a fresh MAX ad and replaces both the stored listener and interstitialAd.
     */
    internal fun loadAd(listener: Listener) {
        this.listener = listener
        val localInterstitialAd = MaxInterstitialAd(
            adUnitId,
            appLovinSdk,
            activity
        )
        // The same instance handles load, display and revenue callbacks, so all of them see this
        // object's current listeners.
        val adCallbackListener = MaxListener()
        localInterstitialAd.setListener(adCallbackListener)
        localInterstitialAd.setRevenueListener(adCallbackListener)
        // Must be assigned before load(), because load reads interstitialAd and would otherwise
        // skip the request.
        interstitialAd = localInterstitialAd
        load()
    }

    /**
     * Receives only load outcomes; show events use showListener instead.
     */
    internal interface Listener {
        fun onLoadSuccess(ad: MaxAd)
        fun onLoadError(error: AdapterLoadError)
    }

    private inner class MaxListener : MaxAdListener, MaxAdRevenueListener {
        override fun onAdClicked(ad: MaxAd) {
            XMediatorLogger.debug(category) { "$baseLog onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            XMediatorLogger.error(category) { "$baseLog onAdDisplayFailed with error: ${error.x3mDescription()}" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.code, error.message))
        }

        override fun onAdDisplayed(ad: MaxAd) {
            XMediatorLogger.debug(category) { "$baseLog onAdDisplayed" }
            showListener?.onShowed()
        }

        override fun onAdHidden(ad: MaxAd) {
            XMediatorLogger.debug(category) { "$baseLog onAdHidden" }
            showListener?.onDismissed()
        }

        /**
         * Logged at info level, not error level. The MAX code, message and mediated network
         * message are copied into RequestFailed.
         */
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            XMediatorLogger.info(category) { "$baseLog onAdLoadFailed with error: ${error.x3mDescription()}" }
            XMediatorLogger.info(Category.maxWaterfall) { "Failed: ${error.waterfall}" }
            listener?.onLoadError(
                AdapterLoadError.RequestFailed(error.code, error.message, error.mediatedNetworkErrorMessage)
            )
        }

        /**
         * Passes the MaxAd itself on, so the receiver keeps MAX's details about the winning ad.
         */
        override fun onAdLoaded(ad: MaxAd) {
            XMediatorLogger.info(category) { "$baseLog - Loaded  with bidInfo: ${ad.x3mDescription()}" }
            XMediatorLogger.info(Category.maxWaterfall) { "Load: ${ad.waterfall}" }
            listener?.onLoadSuccess(ad)
        }

        /**
         * Each revenue callback is reported as one network impression.
         */
        override fun onAdRevenuePaid(ad: MaxAd) {
            XMediatorLogger.info(category) { "$baseLog - onAdRevenuePaid  with bidInfo: ${ad.x3mDescription()}" }
            showListener?.onNetworkImpression()
        }
    }
}
