/*
 * Keeps a registry of ironSource demand-only adapters keyed by instance id and acts as the single
 * SDK listener for interstitials and rewarded videos. Adapters register through add before they
 * ask the SDK to load, and unregister through remove when destroyed. Each SDK callback looks up
 * its instance in the map for its format, logs the event and forwards it to that adapter's load,
 * show or reward listener. An event for an unregistered instance is dropped. ConcurrentHashMap
 * lets registrations and callbacks touch the maps without extra locking.
 */
package com.drabenex.xmediator.mediation.ironsource

import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK takes one demand-only listener per ad format and names the instance in each callback:
 * this routes them to the adapter that last loaded that instance.
 */
internal object DemandOnlyListeners : ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener {

    /**
     * Keyed by instance id. A later add for the same id replaces the earlier adapter, so callbacks
     * go to the newest one.
     */
    private val interstitials = ConcurrentHashMap<String, InterstitialAdapter>()
    private val rewardeds = ConcurrentHashMap<String, RewardedAdapter>()

    fun add(instanceId: String, adapter: InterstitialAdapter) {
        // RewardedAdapter is tested first because it arrives typed as an InterstitialAdapter; a
        // rewarded adapter goes only into rewardeds.
        if (adapter is RewardedAdapter) {
            rewardeds[instanceId] = adapter
            // The listener is set again on every add; since it is always this same object, each
            // format keeps one listener.
            IronSource.setISDemandOnlyRewardedVideoListener(this)
        } else {
            interstitials[instanceId] = adapter
            IronSource.setISDemandOnlyInterstitialListener(this)
        }
    }

    /**
     * Only the adapter that holds the instance frees it, so a newer adapter keeps its callbacks.
     */
    fun remove(instanceId: String, adapter: InterstitialAdapter) {
        // Removal matches both key and value and runs on both maps, since the adapter's format is
        // not checked; the map that lacks this adapter is left unchanged. Example: A loads id "7",
        // B loads "7" next, then A is destroyed; remove("7", A) does nothing, so B still gets the
        // callbacks.
        interstitials.remove(instanceId, adapter)
        rewardeds.remove(instanceId, adapter)
    }

    /**
     * Logs the callback name with the instance id and returns the adapter registered for that id,
     * or null, which ends the caller's safe-call chain.
     */
    private fun event(instanceId: String, name: String, adapters: Map<String, InterstitialAdapter>): InterstitialAdapter? {
        XMediatorLogger.debug(Category.ironSource) { "$name: $instanceId" }
        return adapters[instanceId]
    }

    /**
     * A member extension, visible only inside this object, that turns an SDK error into a
     * failed-request load error with its code and message.
     */
    private fun LoadableListener.onFailedToLoad(error: IronSourceError) =
        onFailedToLoad(AdapterLoadError.RequestFailed(errorCode = error.errorCode, errorMessage = error.errorMessage))

    /**
     * The SDK's code becomes the adapter code, and its message the error name.
     */
    private fun showFailed(error: IronSourceError) =
        AdapterShowError.ShowFailed(adapterCode = error.errorCode, errorName = error.errorMessage)

    override fun onInterstitialAdReady(instanceId: String) {
        event(instanceId, "onInterstitialAdReady", interstitials)?.loadListener?.onLoaded()
    }

    override fun onInterstitialAdLoadFailed(instanceId: String, error: IronSourceError) {
        event(instanceId, "onInterstitialAdLoadFailed $error", interstitials)?.loadListener?.onFailedToLoad(error)
    }

    override fun onInterstitialAdOpened(instanceId: String) {
        event(instanceId, "onInterstitialAdOpened", interstitials)?.showListener?.onShowed()
    }

    override fun onInterstitialAdClosed(instanceId: String) {
        event(instanceId, "onInterstitialAdClosed", interstitials)?.showListener?.onDismissed()
    }

    override fun onInterstitialAdShowFailed(instanceId: String, error: IronSourceError) {
        event(instanceId, "onInterstitialAdShowFailed $error", interstitials)?.showListener?.onFailedToShow(showFailed(error))
    }

    override fun onInterstitialAdClicked(instanceId: String) {
        event(instanceId, "onInterstitialAdClicked", interstitials)?.showListener?.onClicked()
    }

    override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
        event(instanceId, "onRewardedVideoAdLoadSuccess", rewardeds)?.loadListener?.onLoaded()
    }

    override fun onRewardedVideoAdLoadFailed(instanceId: String, error: IronSourceError) {
        event(instanceId, "onRewardedVideoAdLoadFailed $error", rewardeds)?.loadListener?.onFailedToLoad(error)
    }

    override fun onRewardedVideoAdOpened(instanceId: String) {
        event(instanceId, "onRewardedVideoAdOpened", rewardeds)?.showListener?.onShowed()
    }

    override fun onRewardedVideoAdClosed(instanceId: String) {
        event(instanceId, "onRewardedVideoAdClosed", rewardeds)?.showListener?.onDismissed()
    }

    override fun onRewardedVideoAdShowFailed(instanceId: String, error: IronSourceError) {
        event(instanceId, "onRewardedVideoAdShowFailed $error", rewardeds)?.showListener?.onFailedToShow(showFailed(error))
    }

    override fun onRewardedVideoAdClicked(instanceId: String) {
        event(instanceId, "onRewardedVideoAdClicked", rewardeds)?.showListener?.onClicked()
    }

    override fun onRewardedVideoAdRewarded(instanceId: String) {
        // Unlike the other callbacks, this one reads the map directly, so a reward is not logged.
        rewardeds[instanceId]?.rewardListener?.onEarnReward()
    }
}
