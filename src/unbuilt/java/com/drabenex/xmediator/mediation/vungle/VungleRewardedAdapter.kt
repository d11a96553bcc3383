/*
 * Adapts a Vungle RewardedAd to the mediation RewardedAdapter contract, with the same lifecycle as
 * the interstitial adapter plus a reward event. onLoad builds the ad with a context from
 * provideContext, attaches rewardedListener, starts loading with the load params' ad markup and
 * stores the ad for isReady and onShowed. Vungle callbacks are logged and forwarded to the base
 * class's load, show or reward listener when one is set. onDestroy detaches the listener and
 * clears the stored ad, after which isReady returns false and onShowed is a no-op.
 */
package com.drabenex.xmediator.mediation.vungle

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.vungle.entities.VungleLoadParams
import com.drabenex.xmediator.mediation.vungle.utils.vungle
import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleError
import java.lang.ref.WeakReference

internal class VungleRewardedAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val application: Application,
    private val loadParams: VungleLoadParams,
) : RewardedAdapter() {

    /**
     * Application context when the load params ask for it; otherwise the activity if still
     * reachable, else the application, so a context is always returned.
     */
    private fun provideContext(): Context =
        if (loadParams.useApplicationContextForFullscreen) {
            XMediatorLogger.debug(Category.vungle) { "Using application context to load rewarded ad." }
            application
        } else {
            activityWeakReference.get() ?: application
        }

    /**
     * Null until onLoad and again after onDestroy; every onLoad overwrites it with a new ad.
     */
    private var rewardedAd: RewardedAd? = null

    /**
     * Shared by every ad created here; each forward uses a nullable listener and is silently
     * skipped when that listener is unset.
     */
    private val rewardedListener = object : RewardedAdListener {
        override fun onAdClicked(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded.OnClicked for: ${baseAd.placementId}" }
            showListener?.onClicked()
        }

        override fun onAdEnd(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded.OnDismissed for: ${baseAd.placementId}" }
            showListener?.onDismissed()
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            XMediatorLogger.info(Category.vungle) { "Rewarded.LoadOnError: Code ${adError.code} - ${adError.errorMessage}" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code = adError.code, message = adError.errorMessage))
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            XMediatorLogger.warning(Category.vungle) { "Rewarded.ShowOnError: Code ${adError.code}- ${adError.errorMessage}" }
            // Only the code reaches the show error; the message is kept just in the warning log.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(code = adError.code))
        }

        override fun onAdImpression(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Rewarded.OnNetworkImpression for: ${baseAd.placementId}" }
            showListener?.onNetworkImpression()
        }

        // Logged only; there is no matching mediation callback.
        override fun onAdLeftApplication(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded.OnLeftApplication for: ${baseAd.placementId}" }
        }

        override fun onAdLoaded(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Rewarded.Loaded for: ${baseAd.placementId}, creativeId: ${baseAd.creativeId}" }
            loadListener?.onLoaded(baseAd.creativeId)
        }

        // The only event routed to rewardListener; it forwards no amount or type, just the fact
        // that a reward was earned.
        override fun onAdRewarded(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Rewarded.OnAdRewarded for: ${baseAd.placementId}" }
            rewardListener?.onEarnReward()
        }

        override fun onAdStart(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded.OnShowed for: ${baseAd.placementId}" }
            showListener?.onShowed()
        }
    }

    /**
     * A null ad compares unequal to true, so isReady is false before load and after destroy.
     */
    override fun isReady(): Boolean = rewardedAd?.canPlayAd() == true

    override fun onDestroy() {
        // Clearing the listener before the reference stops late Vungle callbacks from firing into
        // this adapter.
        rewardedAd?.adListener = null
        rewardedAd = null
    }

    override fun onLoad() {
        // The field is assigned in also, after load has already been started inside apply.
        RewardedAd(provideContext(), loadParams.placementId).apply {
            adListener = rewardedListener
            load(loadParams.adMarkup)
        }.also { rewardedAd = it }
    }

    /**
     * The activity parameter is ignored; if no ad is stored, nothing is played and no show
     * callback is raised.
     */
    override fun onShowed(activity: Activity) {
        rewardedAd?.play()
    }
}
