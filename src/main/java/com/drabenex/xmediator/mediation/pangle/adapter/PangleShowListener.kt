/*
 * Serves as the one interaction listener for Pangle interstitial, rewarded and banner ads. It
 * forwards show, click and dismiss events to showListener and an earned reward to rewardListener.
 * Both listeners are read through functions at each callback, so a listener that is set or
 * replaced on the adapter after show still receives the events. Ads without rewards use the
 * default, which yields no reward listener. notLoaded is the shared way to fail a show that has no
 * ad.
 */
package com.drabenex.xmediator.mediation.pangle.adapter

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangle

/**
 * Hands a shown Pangle ad's callbacks to the adapter's listeners as they are at the time of each
 * callback.
 */
internal class PangleShowListener(
    private val showListener: () -> AdapterShowListener?,
    private val rewardListener: () -> RewardListener? = { null },
) : PAGInterstitialAdInteractionListener, PAGRewardedAdInteractionListener, PAGBannerAdInteractionListener {

    override fun onAdShowed() {
        XMediatorLogger.debug(Category.pangle) { "onAdShowed" }
        showListener()?.onShowed()
    }

    override fun onAdClicked() {
        XMediatorLogger.debug(Category.pangle) { "onAdClicked" }
        showListener()?.onClicked()
    }

    override fun onAdDismissed() {
        XMediatorLogger.debug(Category.pangle) { "onAdDismissed" }
        showListener()?.onDismissed()
    }

    override fun onUserEarnedReward(item: PAGRewardItem) {
        XMediatorLogger.info(Category.pangle) { "onUserEarnedReward: ${item.rewardName} x ${item.rewardAmount}" }
        rewardListener()?.onEarnReward()
    }

    // A failed reward is only logged; no listener hears of it.
    override fun onUserEarnedRewardFail(code: Int, message: String?) {
        XMediatorLogger.info(Category.pangle) { "onUserEarnedRewardFail: $code $message" }
    }

    companion object {
        /**
         * A fullscreen ad that is not loaded, or was shown already, cannot be shown.
         */
        fun AdapterShowListener?.notLoaded() {
            // On a null receiver this does nothing, so callers may pass a listener that was never
            // set.
            this?.onFailedToShow(AdapterShowError.ShowFailed(errorName = "ad_not_loaded"))
        }
    }
}
