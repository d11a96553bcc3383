/*
 * Connects a Google Mobile Ads interstitial to the mediation layer's InterstitialAdapter contract.
 * onLoad asks the AdRequestResolver for a request, then InterstitialAd.load reports back through
 * LoadListener. LoadListener stores the ad and reports the load result, in some cases only after
 * estimating eCPM on a main-thread coroutine. onShowed attaches PresentListener and a paid-event
 * listener before showing, so show callbacks reach showListener. The stored interstitialAd is the
 * shared state: isReady checks it, and onDestroy clears it and cancels the coroutine scope.
 */
package com.drabenex.xmediator.mediation.google_ads.admob

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.mediation.google_ads.AdRequestResolver
import com.drabenex.xmediator.mediation.google_ads.clientbidding.EcpmCalculator
import com.drabenex.xmediator.mediation.google_ads.domain.entities.GoogleLoadParams
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.drabenex.xmediator.mediation.google_ads.utils.buildAdFailedToLoadMessage
import com.drabenex.xmediator.mediation.google_ads.utils.buildOnAdFailedToShowFullScreenContentMessage
import com.drabenex.xmediator.mediation.google_ads.utils.buildOnAdLoadedMessage
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToLoadOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnLoadedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnPaidEventOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.resolveContext
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class GoogleAdsInterstitialAdapter(
    private val loadParams: GoogleLoadParams,
    private val activityWeakReference: WeakReference<Activity>,
    private val applicationContext: Context,
    private val logger: GoogleLogger,
    private val adRequestResolver: AdRequestResolver,
    private var mainScope: CoroutineScope? = null,
    private val ecpmCalculator: EcpmCalculator,
) : InterstitialAdapter() {
    /**
     * Set only in LoadListener.onAdLoaded and cleared in onDestroy. It is set before any eCPM
     * estimate, so isReady returns true while that estimate is still pending.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun isReady(): Boolean {
        val isReady = interstitialAd != null
        logger.debug { "Adapter isReady() called - Result: $isReady" }
        return isReady
    }

    override fun onDestroy() {
        logger.debug { "Adapter onDestroy() called" }
        interstitialAd = null
        // Cancels the coroutine that LoadListener may have launched for the eCPM estimate, if that
        // coroutine is still running.
        mainScope?.cancel()
    }

    override fun onLoad() {
        logger.debug { "Adapter onLoad() called" }

        // The request arrives through a callback. On error, the failure is reported at once and
        // Google's load is never called.
        adRequestResolver.resolve { adRequestEither ->
            when (adRequestEither) {
                is Either.Success -> loadInterstitialAd(adRequestEither.value)
                is Either.Error -> {
                    notifyOnFailedToLoadOrLog(adapter = this, error = adRequestEither.error, logger = logger)
                }
            }
        }
    }

    private fun loadInterstitialAd(adRequest: AdRequest) {
        // LoadListener holds a strong reference to this adapter until the SDK delivers its result.
        InterstitialAd.load(
            resolveContext(loadParams, activityWeakReference, applicationContext),
            loadParams.adunitId,
            adRequest,
            LoadListener(this)
        )
    }

    override fun onShowed(activity: Activity) {
        logger.debug { "Adapter onShowed() called" }

        // Both listeners are attached just before show so they catch its first callbacks. If no ad
        // is loaded, all three calls are skipped and no show event is reported.
        interstitialAd?.fullScreenContentCallback = PresentListener(this)
        interstitialAd?.onPaidEventListener = paidEventListener
        interstitialAd?.show(activity)
    }

    private class LoadListener(private val adapter: GoogleAdsInterstitialAdapter) : InterstitialAdLoadCallback() {
        override fun onAdFailedToLoad(error: LoadAdError) {
            adapter.logger.info { buildAdFailedToLoadMessage(error, adapter.loadParams) }

            // Google's numeric code and message are passed through unchanged as a RequestFailed
            // error.
            notifyOnFailedToLoadOrLog(
                adapter = adapter,
                error = AdapterLoadError.RequestFailed(
                    code = error.code,
                    message = error.message,
                ),
                logger = adapter.logger,
            )
        }

        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            adapter.interstitialAd = interstitialAd
            adapter.logger.info { buildOnAdLoadedMessage(interstitialAd.responseInfo) }

            // When reported eCPM is not used, success is reported immediately and no eCPM value is
            // given.
            if (!adapter.loadParams.useReportedEcpm) {
                notifyOnLoadedOrLog(adapter, interstitialAd.responseInfo, adapter.logger)
            } else {
                // The load is reported only once the ad's eCPM has been estimated.
                adapter.mainScope = CoroutineScope(Dispatchers.Main)
                // The scope is stored on the adapter so onDestroy can cancel it. Dispatchers.Main
                // runs the notification on the main thread.
                adapter.mainScope?.launch {
                    val ecpm = adapter.ecpmCalculator.calculateEcpmOf(interstitialAd)
                    if (ecpm != null) {
                        notifyOnLoadedOrLog(adapter, interstitialAd.responseInfo, adapter.logger, ecpm.value)
                    } else {
                        // A null estimate turns a load that Google reported as successful into a
                        // load failure with the fixed code 100002.
                        notifyOnFailedToLoadOrLog(
                            adapter = adapter,
                            error = AdapterLoadError.RequestFailed(
                                code = 100002,
                                message = "Could not estimate ecpm for ad.",
                            ),
                            logger = adapter.logger
                        )
                    }
                }
            }
        }
    }

    private class PresentListener(private val adapter: GoogleAdsInterstitialAdapter) : FullScreenContentCallback() {
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            adapter.logger.info { buildOnAdFailedToShowFullScreenContentMessage(adError) }
            // A null showListener drops this event and the three events below without any error.
            adapter.showListener?.onFailedToShow(AdapterShowError.ShowFailed(adError.code, adError.message))
        }

        override fun onAdShowedFullScreenContent() {
            adapter.showListener?.onShowed()
        }

        override fun onAdClicked() {
            adapter.showListener?.onClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            adapter.showListener?.onDismissed()
        }
    }

    /**
     * The custom getter builds a new listener each time the property is read. Each paid event is
     * logged, then forwarded along with the useImpressionEcpm flag. valueMicros is in millionths
     * of the currency, so 1500000 means 1.5 units.
     */
    private val paidEventListener: OnPaidEventListener
        get() = OnPaidEventListener { adValue ->
            logger.debug {
                "onPaidEvent: currencyCode=${adValue.currencyCode}, precisionType=${adValue.precisionType}, valueMicros=${adValue.valueMicros}"
            }
            notifyOnPaidEventOrLog(this, logger, loadParams.useImpressionEcpm, adValue)
        }
}
