/*
 * Adapts a Google Mobile Ads rewarded ad to the mediation RewardedAdapter contract. onLoad
 * resolves an ad request, loads a RewardedAd, stores it, and reports success or failure through
 * the notify helpers. When the load params ask for reported eCPM, the success report waits for an
 * eCPM estimate run on a main-thread coroutine scope, and a missing estimate is reported as a load
 * failure. onShowed attaches full-screen, paid-event and reward listeners to the stored ad before
 * showing it, so show events reach showListener. onDestroy drops the ad and cancels the scope.
 */
package com.drabenex.xmediator.mediation.google_ads.admob

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.google_ads.AdRequestResolver
import com.drabenex.xmediator.mediation.google_ads.clientbidding.EcpmCalculator
import com.drabenex.xmediator.mediation.google_ads.domain.entities.GoogleLoadParams
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.drabenex.xmediator.mediation.google_ads.utils.buildAdFailedToLoadMessage
import com.drabenex.xmediator.mediation.google_ads.utils.buildOnAdFailedToShowFullScreenContentMessage
import com.drabenex.xmediator.mediation.google_ads.utils.buildOnAdLoadedMessage
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnEarnRewardOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToLoadOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnLoadedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnPaidEventOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.resolveContext
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@Suppress(names = ["LongParameterList"])
class GoogleAdsRewardedAdapter(
    private val loadParams: GoogleLoadParams,
    private val activityWeakReference: WeakReference<Activity>,
    private val applicationContext: Context,
    private val logger: GoogleLogger,
    private val adRequestResolver: AdRequestResolver,
    private var mainScope: CoroutineScope? = null,
    private val ecpmCalculator: EcpmCalculator,
) : RewardedAdapter() {

    /**
     * Set only in onAdLoaded and cleared only in onDestroy, so a non-null value is what makes
     * isReady return true.
     */
    private var rewardedAd: RewardedAd? = null

    private fun handlePaidEvent(adValue: AdValue) {
        logger.debug {
            "onPaidEvent: currencyCode=${adValue.currencyCode}, precisionType=${adValue.precisionType}, valueMicros=${adValue.valueMicros}"
        }
        // The raw AdValue, whose amount is in micros, is passed on together with the
        // useImpressionEcpm flag from the load params.
        notifyOnPaidEventOrLog(logger, loadParams.useImpressionEcpm, adValue)
    }

    private fun handleUserEarnedReward(rewardItem: RewardItem) {
        logger.debug { "onUserEarnedReward" }
        // The RewardItem's type and amount are not read, so every reward callback produces the
        // same notification.
        notifyOnEarnRewardOrLog(logger)
    }

    /**
     * Each call builds a new listener instance that forwards into this adapter's handlers.
     */
    fun createPaidEventListener(): OnPaidEventListener = OnPaidEventListener { adValue -> handlePaidEvent(adValue) }

    fun createUserEarnedRewardListener(): OnUserEarnedRewardListener =
        OnUserEarnedRewardListener { rewardItem -> handleUserEarnedReward(rewardItem) }

    // Callback set on the ad right before it is shown
    private fun presentListener(): FullScreenContentCallback = object : FullScreenContentCallback() {
        // Google's error code and message are copied into ShowFailed so the mediation layer sees
        // the network's own failure reason.
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            logger.info { buildOnAdFailedToShowFullScreenContentMessage(adError) }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(adError.code, adError.message))
        }

        override fun onAdShowedFullScreenContent() {
            showListener?.onShowed()
        }

        override fun onAdClicked() {
            showListener?.onClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            showListener?.onDismissed()
        }
    }

    /**
     * Only checks that a load succeeded and onDestroy has not run; showing the ad does not reset
     * rewardedAd.
     */
    override fun isReady(): Boolean {
        val result = rewardedAd != null
        logger.debug { "Adapter isReady() called - Result $result" }
        return result
    }

    override fun onDestroy() {
        logger.debug { "Adapter onDestroy() called" }
        rewardedAd = null
        // The safe call covers the case where no scope was created because reported eCPM was off
        // or no ad loaded. Cancelling stops a pending eCPM estimate from reporting after destroy.
        mainScope?.cancel()
    }

    override fun onLoad() {
        logger.debug { "Adapter onLoad() called" }
        // The request is built asynchronously; an Either.Error from the resolver is forwarded
        // unchanged as the load failure, and RewardedAd.load is never called.
        adRequestResolver.resolve { adRequest ->
            when (adRequest) {
                is Either.Success ->
                    RewardedAd.load(
                        resolveContext(loadParams, activityWeakReference, applicationContext),
                        loadParams.adunitId,
                        adRequest.value,
                        object : RewardedAdLoadCallback() {
                            override fun onAdFailedToLoad(error: LoadAdError) {
                                logger.info { buildAdFailedToLoadMessage(error, loadParams) }
                                notifyOnFailedToLoadOrLog(
                                    AdapterLoadError.RequestFailed(
                                        error.code,
                                        message = error.message
                                    ), logger
                                )
                            }

                            override fun onAdLoaded(ad: RewardedAd) {
                                // The ad is stored before any eCPM work, so isReady is already
                                // true while the estimate is pending and stays true even if the
                                // estimate then fails.
                                rewardedAd = ad
                                logger.info { buildOnAdLoadedMessage(ad.responseInfo) }
                                if (loadParams.useReportedEcpm) {
                                    // A new Main-dispatcher scope is created per successful load
                                    // and kept in the field, which lets onDestroy cancel the
                                    // estimate.
                                    mainScope = CoroutineScope(Dispatchers.Main)
                                    mainScope?.launch {
                                        // A null estimate turns an ad that did load into a
                                        // RequestFailed with the fixed code 100002. A non-null
                                        // estimate passes its value to the loaded notification.
                                        ecpmCalculator.calculateEcpmOf(ad)
                                            ?.let { ecpm -> notifyOnLoadedOrLog(ad.responseInfo, logger, ecpm.value) }
                                            ?: notifyOnFailedToLoadOrLog(
                                                AdapterLoadError.RequestFailed(
                                                    100002,
                                                    message = "Could not estimate ecpm for ad."
                                                ), logger
                                            )
                                    }
                                } else {
                                    // Without reported eCPM, success is reported at once and no
                                    // eCPM value is passed.
                                    notifyOnLoadedOrLog(ad.responseInfo, logger)
                                }
                            }
                        }
                    )

                is Either.Error -> notifyOnFailedToLoadOrLog(adRequest.error, logger)
            }
        }
    }

    override fun onShowed(activity: Activity) {
        logger.debug { "Adapter onShowed() called" }
        // The callback and paid listener are set before show so events fired during presentation
        // are not missed. If no ad is loaded, all three safe calls do nothing and no show listener
        // is notified.
        rewardedAd?.fullScreenContentCallback = presentListener()
        rewardedAd?.onPaidEventListener = createPaidEventListener()
        rewardedAd?.show(activity, createUserEarnedRewardListener())
    }
}
