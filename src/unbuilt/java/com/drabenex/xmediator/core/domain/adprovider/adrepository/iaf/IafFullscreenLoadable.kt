/*
 * Plays a run of already-loaded fullscreen ads as if they were one fullscreen ad. It shows the ad
 * passed in as firstAd, then pulls the next ad from the iterator each time the current one is
 * dismissed. Each sub-ad's show and reward callbacks come back into this object through the
 * private forwarder classes. For the first ad these callbacks are relayed to this object's own
 * listeners; for later ads they go to a per-ad notifier and to impressionListener. When a toggle
 * is on and the iterator holds more than one ad, a background activity is started before the first
 * ad. It is signalled and awaited before the final dismissal is reported. show or onShowed must
 * run first, because the activity they store is needed to show every sub-ad.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository.iaf

import android.app.Activity
import android.content.Intent
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdTypeMapper
import com.drabenex.xmediator.core.domain.core.getValue
import com.drabenex.xmediator.core.domain.core.isSuccess
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.adapters.Rewardable
import com.drabenex.xmediator.core.domain.mediation.adapters.Showable
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdResultMapper
import com.drabenex.xmediator.core.infrastructure.repositories.ViewabilityConfigurationService
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.getAdNetwork
import com.drabenex.xmediator.core.utils.getMediationKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * earnRewardOnDismiss picks between two reward modes: relaying each sub-ad's real reward, or
 * sending one simulated reward when the sequence ends. currentAd, currentAdHandler and shownAds
 * hold the state of the sequence while it runs.
 */
class IafFullscreenLoadable(
    private val firstAd: AdIterator.State,
    private val iterator: AdIterator,
    private val coroutineScope: CoroutineScope,
    val fillerServices: LinkedHashMap<Any, Any>,
    private val earnRewardOnDismiss: Boolean,
    private val viewabilityConfigurationService: ViewabilityConfigurationService,
    private val adNotifierFactory: AdNotifierFactory,
    private val coroutineDispatchers: CoroutineDispatchers,
) : Loadable,
    Showable,
    ShowableFromAdSpace,
    Rewardable {

    override var loadListener: LoadableListener? = null
    override var rewardListener: RewardListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Receives clicks and impressions only while currentAdHandler is set, which means only for ads
     * after the first one.
     */
    var impressionListener: ShowListener? = null

    private var activity: Activity? = null
    /**
     * Stays null when the sequence starts through show(). It decides which show overload each
     * sub-ad uses, and it is also passed to the notifier and to ImpressionData.
     */
    private var adSpace: String? = null
    /**
     * Its positions decide whether a callback counts as the first ad (relay showed or fail the
     * whole show) or the last ad (end the sequence).
     */
    private var currentAd: AdIterator.State = firstAd
    /**
     * Null for the whole first ad. Each later ad gets a fresh notifier in showNextAd, and the
     * field is never cleared afterwards.
     */
    private var currentAdHandler: IAFFullscreenAdNotifier? = null
    /**
     * Every sub-ad whose show was started, kept so that destroy can detach and destroy it.
     */
    private val shownAds = mutableListOf<AdIterator.State>()
    private var usesBackgroundActivity: Boolean = false // Tracks if IAF Background Activity was used

    /**
     * Does nothing, and isReady always returns true, so readiness is never checked against the
     * iterator.
     */
    override fun load() {
        TraceLogger.d("IAFFullscreenLoadable") { "load() called - ads will be loaded dynamically" }
    }

    override fun isReady(): Boolean = true

    override fun show(activity: Activity) {
        TraceLogger.i("IAFFullscreenLoadable") { "show() called" }
        this.activity = activity
        adSpace = null
        startSequence(activity)
    }

    override fun onShowed(activity: Activity, adSpace: String) {
        TraceLogger.d("IAFFullscreenLoadable") { "show() called with adSpace: $adSpace" }
        this.activity = activity
        this.adSpace = adSpace
        startSequence(activity)
    }

    /**
     * Clearing activity makes a showAd that is still waiting on a delay end the sequence instead
     * of showing. Ads never taken from the iterator are not touched here.
     */
    override fun destroy() {
        TraceLogger.d("IAFFullscreenLoadable") { "destroy() called" }
        // Detaches the forwarders so that late callbacks from a sub-ad no longer reach this
        // object.
        activity = null
        shownAds.forEach { state ->
            state.showable.showListener = null
            (state.showable as? Rewardable)?.rewardListener = null
            state.loadable.destroy()
        }
        shownAds.clear()
    }

    private fun startSequence(activity: Activity) {
        // For example, with the toggle on but only one ad in the iterator, the plain path is used.
        val shouldUseBackgroundActivity = XMediatorToggles.isIafV2BackgroundEnabled && iterator.ads.size > 1

        if (shouldUseBackgroundActivity) {
            TraceLogger.i("IAFFullscreenLoadable") { "Starting IAF sequence with background activity" }
            usesBackgroundActivity = true
            // prepareForLaunch must run before startActivity. awaitReady suspends until the
            // background activity reports ready, and only then is the first ad shown on the main
            // dispatcher.
            coroutineScope.launch {
                IAFBackgroundActivity.prepareForLaunch()
                withContext(coroutineDispatchers.main) {
                    activity.startActivity(Intent(activity, IAFBackgroundActivity::class.java))
                }
                IAFBackgroundActivity.awaitReady()
                withContext(coroutineDispatchers.main) { showFirstAd() }
            }
        } else {
            TraceLogger.i("IAFFullscreenLoadable") { "Starting IAF sequence without background activity" }
            showFirstAd()
        }
    }

    private fun showFirstAd() {
        TraceLogger.i("IAFFullscreenLoadable") { "Will show first ad" }
        // internalShow false means that, if no activity is set, the sequence ends without a
        // simulated reward.
        showAd(firstAd, internalShow = false)
    }

    private fun showNextAd() {
        TraceLogger.i("IAFFullscreenLoadable") { "Will show next ad" }
        // A failed state or a null value ends the sequence as dismissed, with the reward.
        val nextState = iterator.nextState()
        val nextAd = nextState.getValue()
        if (nextState.isSuccess() && nextAd != null) {
            TraceLogger.i("IAFFullscreenLoadable") { "Next ad is: adType=${nextAd.loadResult.adType}, mediation=${nextAd.loadResult.getMediationKey()}, adNetwork=${nextAd.loadResult.getAdNetwork()}, adSpace=$adSpace" }
            val loadResult = nextAd.loadResult
            val placementId = loadResult.placementId
            val adType = AdTypeMapper.toAdType(adNotifierFactory.adFormat)
            // Builds one notifier per following ad, using this placement and the ad type mapped
            // from the factory's format.
            currentAdHandler = IAFFullscreenAdNotifier(
                loadResult,
                ServiceLocator.provideAdNotifier(placementId, adType, null),
                ServiceLocator.provideNotificationDependencies(),
            )
            // The show is reported before any delay, so it is counted even while the ad is still
            // waiting to appear.
            currentAdHandler?.notifyShow(adSpace)
            val interval = if (XMediatorToggles.isIafDelayBetweenAdsEnabled) {
                // Non-blocking delay between ads
                viewabilityConfigurationService.getConfiguration(
                    loadResult.adType,
                    loadResult.getMediationKey(),
                    loadResult.getAdNetwork(),
                ).delayBetweenAds
            } else {
                null
            }
            // The interval is null when the toggle is off. A null, zero or negative interval shows
            // the ad at once. During a delay, currentAd still points at the previous ad.
            if (interval != null && interval > 0) {
                coroutineScope.launch(coroutineDispatchers.io) {
                    TraceLogger.i("IAFFullscreenLoadable") { "Waiting ${interval}ms before showing next ad" }
                    delay(interval)
                    withContext(coroutineDispatchers.main) {
                        currentAd = nextAd
                        showAd(nextAd, internalShow = true)
                    }
                }
            } else {
                currentAd = nextAd
                showAd(nextAd, internalShow = true)
            }
        } else {
            finishSequence(earnReward = true)
        }
    }

    private fun showAd(state: AdIterator.State, internalShow: Boolean) {
        // Without an activity, the sequence ends. A later ad (internalShow true) still earns the
        // reward; the first ad does not.
        val activity = activity ?: return finishSequence(internalShow)
        // Listeners are attached before show so that callbacks fired during the show call are not
        // lost.
        state.showable.showListener = ShowListenerForwarder(this)
        (state.showable as? Rewardable)?.rewardListener = RewardForwarder(this)
        val showable = state.showable
        if (showable is ShowableFromAdSpace && adSpace != null) {
            // The !! is needed because adSpace is a mutable property and cannot be smart cast.
            showable.onShowed(activity, adSpace!!)
        } else {
            showable.show(activity)
        }
        shownAds.add(state)
    }

    private fun onAdShowed() {
        TraceLogger.d("IAFFullscreenLoadable") { "onSubAdShowed" }
        currentAdHandler?.notifyShowed()
        // The outer onShowed fires only for the ad in the First position. Later ads report showed
        // only through their notifier.
        if (AdIterator.Position.First in currentAd.positions) {
            showListener?.onShowed()
        }
    }

    private fun onAdClicked() {
        TraceLogger.d("IAFFullscreenLoadable") { "onSubAdClicked" }
        // Clicks on the first ad go to showListener. Clicks on later ads go to the notifier and
        // impressionListener.
        val handler = currentAdHandler
        if (handler != null) {
            handler.notifyClick()
            impressionListener?.onClicked()
        } else {
            showListener?.onClicked()
        }
    }

    private fun onAdDismissed() {
        TraceLogger.i("IAFFullscreenLoadable") { "onSubAdDismissed" }
        // Launched on every dismiss and every show error, before the notifier is told.
        coroutineScope.launch(block = FallbackFillCoroutine(this))
        currentAdHandler?.notifyClosed(null)
        // The Last position ends the sequence through dismissSequence. Any other position moves on
        // to the next ad.
        if (AdIterator.Position.Last in currentAd.positions) {
            dismissSequence()
        } else {
            showNextAd()
        }
    }

    private fun onAdEarnReward() {
        TraceLogger.d("IAFFullscreenLoadable") { "onSubAdEarnReward" }
        // When the flag is false, each sub-ad's real reward is relayed, so several onEarnReward
        // calls can reach the listener. When it is true, these are ignored and earnSimulatedReward
        // sends the reward at the end.
        if (!earnRewardOnDismiss) {
            TraceLogger.i("IAFFullscreenLoadable") { "Notifying real earn reward" }
            rewardListener?.onEarnReward()
        }
    }

    private fun onImpression(impressionInfo: AdapterImpressionInfo?) {
        TraceLogger.i("IAFFullscreenLoadable") { "onSubAdNetworkImpression: ecpm=${impressionInfo?.ecpm}, extras=${impressionInfo?.extras}" }

        val handler = currentAdHandler
        if (handler != null) {
            // The id returned by the notifier goes into ImpressionData. If ImpressionData.from
            // returns null, the failure is only logged.
            val impressionId = handler.notifyImpression(impressionInfo)
            val result = currentAd.loadResult.withImpression(impressionInfo)
            val impressionData = ImpressionData.from(
                impressionId,
                AdResultMapper.map(result),
                result.placementId,
                adSpace,
            )
            if (impressionData != null) {
                impressionListener?.onImpression(impressionData)
            } else {
                TraceLogger.e("IAFFullscreenLoadable") { "Could not create impression data" }
            }
        } else if (impressionInfo == null) {
            showListener?.onNetworkImpression()
        } else {
            showListener?.onNetworkImpression(impressionInfo)
        }
    }

    private fun onShowError(adapterShowError: AdapterShowError) {
        TraceLogger.i("IAFFullscreenLoadable") { "onSubAdFailedToShow: ${adapterShowError.message}" }
        coroutineScope.launch(block = FallbackFillCoroutine(this))
        // Blocked is reported as NoLongerAvailable. ShowFailed keeps the adapter's code and error
        // name.
        currentAdHandler?.let {
            it.notifyImpressionError(
                when (adapterShowError) {
                    is AdapterShowError.Blocked -> ShowError.NoLongerAvailable
                    is AdapterShowError.ShowFailed -> ShowError.ShowFailed(
                        adapterShowError.adapterCode,
                        adapterShowError.errorName
                    )
                }
            )
        }
        // If the first ad fails, the whole show counts as failed and the background activity is
        // told to close. A failure later on ends the sequence as dismissed, with the reward.
        if (AdIterator.Position.First in currentAd.positions) {
            // Here the background activity is signalled but not awaited, and the failure is
            // reported at once without any reward.
            if (usesBackgroundActivity) IAFBackgroundActivity.signalReady()
            showListener?.onFailedToShow(adapterShowError)
        } else finishSequence(earnReward = true)
    }

    /**
     * Reached only after the last ad is dismissed. On the background path, the reward and
     * onDismissed reach the listeners on the main dispatcher only after awaitReady returns.
     */
    private fun dismissSequence() {
        TraceLogger.i("IAFFullscreenLoadable") { "onSequenceSuccess" }
        if (usesBackgroundActivity) {
            IAFBackgroundActivity.signalReady()
            coroutineScope.launch {
                IAFBackgroundActivity.awaitReady()
                withContext(coroutineDispatchers.main) {
                    earnSimulatedReward()
                    showListener?.onDismissed()
                }
            }
        } else {
            earnSimulatedReward()
            showListener?.onDismissed()
        }
    }

    /**
     * Takes the same path as dismissSequence, but the simulated reward is sent only when
     * earnReward is true. Even then, earnSimulatedReward sends nothing unless earnRewardOnDismiss
     * is set.
     */
    private fun finishSequence(earnReward: Boolean) {
        TraceLogger.i("IAFFullscreenLoadable") { "onSequenceError earnReward=$earnReward" }
        if (usesBackgroundActivity) {
            IAFBackgroundActivity.signalReady()
            coroutineScope.launch {
                IAFBackgroundActivity.awaitReady()
                withContext(coroutineDispatchers.main) {
                    if (earnReward) {
                        earnSimulatedReward()
                    }
                    showListener?.onDismissed()
                }
            }
        } else {
            if (earnReward) {
                earnSimulatedReward()
            }
            showListener?.onDismissed()
        }
    }

    /**
     * Adds to the real rewards relayed in onAdEarnReward, so each sequence gets exactly one of the
     * two reward modes.
     */
    private fun earnSimulatedReward() {
        if (earnRewardOnDismiss) {
            TraceLogger.i("IAFFullscreenLoadable") { "Notifying simulated earn reward" }
            rewardListener?.onEarnReward()
        }
    }

    /**
     * A new instance is attached to each sub-ad. Its methods only pass each event to the matching
     * private handler of the outer object.
     */
    private class ShowListenerForwarder(
        private val iafFullscreenLoadable: IafFullscreenLoadable,
    ) : AdapterShowListener {

        override fun onShowed() = iafFullscreenLoadable.onAdShowed()

        override fun onClicked() = iafFullscreenLoadable.onAdClicked()

        override fun onDismissed() = iafFullscreenLoadable.onAdDismissed()

        override fun onNetworkImpression() = iafFullscreenLoadable.onImpression(null)

        override fun onNetworkImpression(adapterImpressionInfo: AdapterImpressionInfo) =
            iafFullscreenLoadable.onImpression(adapterImpressionInfo)

        override fun onFailedToShow(adapterShowError: AdapterShowError) =
            iafFullscreenLoadable.onShowError(adapterShowError)
    }

    /**
     * Passes a sub-ad's reward to onAdEarnReward, which applies the earnRewardOnDismiss rule.
     */
    private class RewardForwarder(
        private val iafFullscreenLoadable: IafFullscreenLoadable,
    ) : RewardListener {
        override fun onEarnReward() = iafFullscreenLoadable.onAdEarnReward()
    }
}
