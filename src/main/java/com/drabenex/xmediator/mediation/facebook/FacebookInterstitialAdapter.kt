/*
 * Runs one Facebook interstitial through the onLoad, onShowed and onDestroy hooks of
 * InterstitialAdapter. onLoad makes a fresh InterstitialAd and starts its request. The shared
 * adListener sends load results to loadListener and display, impression, click and dismiss events
 * to showListener. Readiness is the SDK's own loaded flag. Showing an ad that is missing, or that
 * the SDK refuses to show, reports NOT_READY.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.facebook.utils.facebook
import com.drabenex.xmediator.mediation.facebook.utils.toAdapterLoadError
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

internal class FacebookInterstitialAdapter(
    private val application: Application,
    private val loadParams: FacebookLoadParams,
) : InterstitialAdapter() {
    /**
     * Null before the first onLoad and after onDestroy. isReady and onShowed both treat null as
     * not loaded.
     */
    private var interstitialAd: InterstitialAd? = null

    private val adListener = object : InterstitialAdListener {
        override fun onAdLoaded(ad: Ad) {
            XMediatorLogger.info(Category.facebook) { "Interstitial.Loaded for: ${ad.placementId}" }
            loadListener?.onLoaded()
        }

        override fun onError(ad: Ad, adError: AdError) {
            XMediatorLogger.info(Category.facebook) { "Interstitial.LoadOnError: Code ${adError.errorCode} - ${adError.errorMessage}" }
            loadListener?.onFailedToLoad(adError.toAdapterLoadError())
        }

        override fun onInterstitialDisplayed(ad: Ad) {
            showListener?.onShowed()
        }

        override fun onLoggingImpression(ad: Ad) {
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked(ad: Ad) {
            showListener?.onClicked()
        }

        override fun onInterstitialDismissed(ad: Ad) {
            showListener?.onDismissed()
        }
    }

    override fun isReady(): Boolean = interstitialAd?.isAdLoaded == true

    override fun onLoad() {
        interstitialAd = InterstitialAd(application, loadParams.placementId).also {
            it.loadAd(it.buildLoadAdConfig().withAdListener(adListener).build())
        }
    }

    override fun onShowed(activity: Activity) {
        // show returns false when the SDK will not show the ad; that case and a null ad both
        // become ShowFailed with NOT_READY instead of an exception.
        if (interstitialAd?.show() != true) {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorName = "NOT_READY"))
        }
    }

    override fun onDestroy() {
        // Clearing the reference makes isReady false, so a later show fails with NOT_READY until
        // onLoad runs again.
        interstitialAd?.destroy()
        interstitialAd = null
    }
}
