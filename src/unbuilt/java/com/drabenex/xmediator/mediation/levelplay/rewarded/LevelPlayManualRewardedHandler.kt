/*
 * Bridges the IronSource manual rewarded-video API to any number of callback listeners. add stores
 * a weak reference to the listener, sets APS network data for the slot and starts a load.
 * IronSource then calls the listener methods here, and each one logs the event and forwards it to
 * every listener still reachable. register must run first so that IronSource delivers events to
 * this handler. After a close or a show failure, a new load starts only when the fullscreen reload
 * toggle is on.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.LevelPlayToggles
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

internal class LevelPlayManualRewardedHandler : LevelPlayRewarded, LevelPlayRewardedVideoManualListener {

    /**
     * Weak references let listeners be collected, and cleared entries are skipped but stay in the
     * map. The concurrent map allows add and remove while a callback is iterating.
     */
    private val listeners = ConcurrentHashMap<String, WeakReference<LevelPlayRewardedListenerCallbacks>>()

    // Listeners are keyed by their hash code so the same instance is registered only once.
    private fun id(listener: LevelPlayRewardedListenerCallbacks): String =
        listener.hashCode().toString()

    override fun add(listener: LevelPlayRewardedListenerCallbacks, loadParams: LevelPlayLoadParams) {
        // Adding the same listener again replaces its entry. A different listener with an equal
        // hash code also takes over that slot.
        listeners[id(listener)] = WeakReference(listener)
        // APS data is set before the load call so that it applies to this load request.
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
        IronSource.loadRewardedVideo()
    }

    override fun isReady(): Boolean {
        // Availability is global to the SDK and not tied to any listener.
        return IronSource.isRewardedVideoAvailable()
    }

    override fun onAdClicked(placement: Placement, adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "Rewarded onAdClicked: placement=$placement, adInfo=$adInfo" }
        // Events carry no listener key, so every registered listener receives every event.
        listeners.values.forEach {
            it.get()?.onAdClicked(placement, adInfo)
        }
    }

    override fun onAdClosed(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "Rewarded onAdClosed: $adInfo" }
        listeners.values.forEach {
            it.get()?.onAdClosed(adInfo)
        }
        // A closed ad is used up, so the optional reload prepares the next one.
        reloadIfNeeded()
    }

    override fun onAdImpression(impressionData: ImpressionData) {
        XMediatorLogger.info(Category.levelPlay) { "Rewarded onAdImpression: impressionData=$impressionData" }
        listeners.values.forEach {
            it.get()?.onAdImpression(impressionData)
        }
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        XMediatorLogger.info(Category.levelPlay) { "Rewarded onAdLoadFailed: $error" }
        listeners.values.forEach {
            it.get()?.onAdLoadFailed(error)
        }
    }

    override fun onAdOpened(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "Rewarded onAdOpened: $adInfo" }
        listeners.values.forEach {
            it.get()?.onAdOpened(adInfo)
        }
    }

    override fun onAdReady(adInfo: AdInfo?) {
        XMediatorLogger.info(Category.levelPlay) { "Rewarded onAdReady: $adInfo" }
        listeners.values.forEach {
            it.get()?.onAdReady(adInfo)
        }
    }

    override fun onAdRewarded(placement: Placement?, adInfo: AdInfo?) {
        XMediatorLogger.info(Category.levelPlay) { "Rewarded onAdRewarded: placement=$placement, adInfo=$adInfo" }
        listeners.values.forEach {
            it.get()?.onAdRewarded(placement, adInfo)
        }
    }

    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) {
        XMediatorLogger.warning(Category.levelPlay) { "Rewarded onAdShowFailed: adInfo: $adInfo - error: $error" }
        listeners.values.forEach {
            it.get()?.onAdShowFailed(error, adInfo)
        }
        reloadIfNeeded()
    }

    override fun register() {
        // Until this runs, no callback here fires, although loads still start.
        IronSource.setLevelPlayRewardedVideoManualListener(this)
    }

    override fun remove(listener: LevelPlayRewardedListenerCallbacks) {
        // Removing an unknown listener does nothing, and a load already started is not cancelled.
        listeners.remove(id(listener))
    }

    private fun reloadIfNeeded() {
        // The toggle is read on each call, so a change takes effect at the next close or show
        // failure.
        if (LevelPlayToggles.reloadFullscreenEnabled) {
            XMediatorLogger.debug(Category.levelPlay) { "Rewarded reloading" }
            IronSource.loadRewardedVideo()
        }
    }
}
