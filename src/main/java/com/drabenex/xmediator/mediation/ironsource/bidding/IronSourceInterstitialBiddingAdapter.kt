/*
 * Loads and shows a bid-won interstitial through the ironSource SDK and relays its callbacks to
 * the mediation layer's listeners. onLoad builds a request from the instance id and bid payload
 * and hands it to InterstitialAdLoader. One Listener object receives both the load result and the
 * later show events. A successful load stores the returned ad, which isReady, onShowed and
 * onDestroy then read, so onShowed has no effect until a load has succeeded. The listener is
 * attached to the ad only at show time, and onDestroy detaches it and drops the ad.
 */
package com.drabenex.xmediator.mediation.ironsource.bidding

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.interstitial.InterstitialAd
import com.unity3d.ironsourceads.interstitial.InterstitialAdListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoader
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoaderListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdRequest
import java.lang.ref.WeakReference

internal class IronSourceInterstitialBiddingAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val instanceId: String,
    private val payload: String
) : InterstitialAdapter() {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Null until onInterstitialAdLoaded runs, and null again after onDestroy.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * A single instance serves as both the loader listener and the ad listener, so load and show
     * callbacks reach the same forwarding code.
     */
    private val listener = Listener()

    /**
     * Returns false when no ad has loaded or after onDestroy; otherwise it uses the SDK's own
     * readiness flag.
     */
    override fun isReady(): Boolean =
        interstitialAd?.isReadyToShow ?: false

    override fun onDestroy() {
        // Detaching the listener first means later SDK callbacks for this ad no longer reach
        // showListener through this adapter.
        interstitialAd?.listener = null
        interstitialAd = null
    }

    override fun onLoad() {
        XMediatorLogger.debug(Category.ironSource) { "Interstitial bidding adapter load() called" }

        // If the Activity has been collected, the load fails at once with a null error code and no
        // SDK request is made.
        if (activityWeakReference.get() == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, "MISSING_ACTIVITY"))
            return
        }

        val adRequest: InterstitialAdRequest = InterstitialAdRequest.Builder(instanceId, payload).build()
        // The result arrives asynchronously on listener, through either onInterstitialAdLoaded or
        // onInterstitialAdLoadFailed.
        InterstitialAdLoader.loadAd(adRequest, listener)
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.ironSource) { "Interstitial bidding adapter onShowed() called" }

        // The listener is attached right before show so that shown, clicked, dismissed and
        // show-failure events reach showListener. With no loaded ad, both calls are skipped.
        interstitialAd?.listener = listener
        interstitialAd?.show(activity)
    }

    private inner class Listener : InterstitialAdLoaderListener, InterstitialAdListener {
        override fun onInterstitialAdLoadFailed(error: IronSourceError) {
            XMediatorLogger.info(Category.ironSource) { "onInterstitialAdLoadFailed: $error" }

            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error.errorCode,
                    errorMessage = error.errorMessage
                )
            )
        }

        override fun onInterstitialAdLoaded(interstitialAd: InterstitialAd) {
            XMediatorLogger.info(Category.ironSource) { "onInterstitialAdLoaded: ${interstitialAd.adInfo}" }

            // Qualified with the outer class because the parameter shadows the adapter's field of
            // the same name.
            this@IronSourceInterstitialBiddingAdapter.interstitialAd = interstitialAd
            loadListener?.onLoaded(AdapterLoadInfo(creativeId = interstitialAd.adInfo.adId))
        }

        override fun onInterstitialAdFailedToShow(interstitialAd: InterstitialAd, error: IronSourceError) {
            XMediatorLogger.warning(Category.ironSource) { "onInterstitialAdFailedToShow: interstitialAd=${interstitialAd.adInfo}, $error" }

            // The SDK error code and message are mapped onto the mediation show error, with the
            // message used as its name.
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    adapterCode = error.errorCode,
                    errorName = error.errorMessage
                )
            )
        }

        override fun onInterstitialAdShown(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.ironSource) { "onInterstitialAdShown: ${interstitialAd.adInfo}" }
            showListener?.onShowed()
        }

        override fun onInterstitialAdClicked(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.ironSource) { "onInterstitialAdClicked: ${interstitialAd.adInfo}" }
            showListener?.onClicked()
        }

        override fun onInterstitialAdDismissed(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.ironSource) { "onInterstitialAdDismissed: ${interstitialAd.adInfo}" }
            showListener?.onDismissed()
        }
    }
}
