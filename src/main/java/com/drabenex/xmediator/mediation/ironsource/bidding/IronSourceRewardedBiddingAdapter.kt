/*
 * Loads and shows a bid-won rewarded ad through the ironSource SDK and forwards its load, show and
 * reward callbacks to the mediation layer. onLoad sends a request built from instanceId and
 * payload to RewardedAdLoader, and the shared Listener keeps the loaded ad in rewardedAd.
 * onShowed, isReady and onDestroy act only on that stored ad. Show events go to showListener. The
 * earned-reward event goes to the inherited rewardListener, so callers hear about the reward
 * separately from the show lifecycle.
 */
package com.drabenex.xmediator.mediation.ironsource.bidding

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.rewarded.RewardedAd
import com.unity3d.ironsourceads.rewarded.RewardedAdListener
import com.unity3d.ironsourceads.rewarded.RewardedAdLoader
import com.unity3d.ironsourceads.rewarded.RewardedAdLoaderListener
import com.unity3d.ironsourceads.rewarded.RewardedAdRequest
import java.lang.ref.WeakReference

internal class IronSourceRewardedBiddingAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val instanceId: String,
    private val payload: String
) : RewardedAdapter() {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Set only by a successful load and cleared by onDestroy; every other member reads it
     * null-safely.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Implements both the loader and the ad listener interfaces, so one object handles load
     * results and playback events.
     */
    private val listener: Listener = Listener()

    /**
     * Returns false before a load succeeds or after onDestroy.
     */
    override fun isReady(): Boolean = rewardedAd?.isReadyToShow ?: false

    override fun onDestroy() {
        // Removing the listener before dropping the reference keeps late SDK events from calling
        // showListener or rewardListener.
        rewardedAd?.listener = null
        rewardedAd = null
    }

    override fun onLoad() {
        XMediatorLogger.debug(Category.ironSource) { "Rewarded bidding adapter load() called" }

        // A missing Activity fails the load immediately with a null code, and no request is made
        // to the SDK.
        if (activityWeakReference.get() == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, "MISSING_ACTIVITY"))
            return
        }

        val rewardedAdRequest: RewardedAdRequest =
            RewardedAdRequest.Builder(instanceId, payload).build()
        // Completion is reported later through listener, either onRewardedAdLoaded or
        // onRewardedAdLoadFailed.
        RewardedAdLoader.loadAd(rewardedAdRequest, listener)
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.ironSource) { "Rewarded bidding adapter onShowed() called" }

        // The ad listener is attached here rather than at load time, so playback and reward
        // callbacks begin only once a show is requested.
        rewardedAd?.listener = listener
        rewardedAd?.show(activity)
    }

    private inner class Listener : RewardedAdLoaderListener, RewardedAdListener {

        override fun onRewardedAdLoaded(rewardedAd: RewardedAd) {
            XMediatorLogger.info(Category.ironSource) { "onRewardedAdLoaded: ${rewardedAd.adInfo}" }

            // The outer-class qualifier is needed because the parameter hides the adapter's
            // rewardedAd field.
            this@IronSourceRewardedBiddingAdapter.rewardedAd = rewardedAd
            // The SDK's ad id is passed on as the creative id.
            loadListener?.onLoaded(AdapterLoadInfo(creativeId = rewardedAd.adInfo.adId))
        }

        override fun onRewardedAdLoadFailed(error: IronSourceError) {
            XMediatorLogger.info(Category.ironSource) { "onRewardedAdLoadFailed: $error" }

            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error.errorCode,
                    errorMessage = error.errorMessage
                )
            )
        }

        override fun onUserEarnedReward(rewardedAd: RewardedAd) {
            XMediatorLogger.info(Category.ironSource) { "onUserEarnedReward: ${rewardedAd.adInfo}" }
            // The reward is forwarded to the inherited rewardListener. Nothing here orders it
            // relative to the shown or dismissed events.
            rewardListener?.onEarnReward()
        }

        override fun onRewardedAdFailedToShow(rewardedAd: RewardedAd, error: IronSourceError) {
            XMediatorLogger.warning(Category.ironSource) { "onRewardedAdFailedToShow: rewardedAd=${rewardedAd.adInfo}, $error" }

            // The SDK error code becomes adapterCode and its message becomes errorName in the
            // mediation show error.
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    adapterCode = error.errorCode,
                    errorName = error.errorMessage
                )
            )
        }

        override fun onRewardedAdShown(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.ironSource) { "onRewardedAdShown: ${rewardedAd.adInfo}" }
            showListener?.onShowed()
        }

        override fun onRewardedAdClicked(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.ironSource) { "onRewardedAdClicked: ${rewardedAd.adInfo}" }
            showListener?.onClicked()
        }

        override fun onRewardedAdDismissed(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.ironSource) { "onRewardedAdDismissed: ${rewardedAd.adInfo}" }
            showListener?.onDismissed()
        }
    }
}
