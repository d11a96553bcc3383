/*
 * Bridges IronSource LevelPlay rewarded-video callbacks to any number of weakly held listener
 * objects. register installs this instance as the SDK's rewarded-video listener, and from then on
 * each SDK event is fanned out to every listener still alive in the map. The most recent
 * available-ad info is cached, so a listener added later gets onAdReady at once. The cache is
 * cleared when the SDK reports the ad unavailable. isReady asks the SDK directly rather than
 * consulting the cache.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.debugCategory
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

internal class LevelPlayAutomaticRewardedHandler : LevelPlayRewarded,
    LevelPlayRewardedVideoListener {

    /**
     * Values are weak, so a listener that is never removed can still be garbage collected. Its
     * stale entry stays in the map, and get() returning null makes every fan-out skip it. The
     * concurrent map lets callbacks iterate while add or remove run without throwing
     * ConcurrentModificationException.
     */
    private val listeners =
        ConcurrentHashMap<String, WeakReference<LevelPlayRewardedListenerCallbacks>>()

    // Last available ad, handed to listeners that are added after it was loaded
    var lastLoadInfo: AdInfo? = null

    // Listeners are keyed by their hash code
    private fun id(callbacks: LevelPlayRewardedListenerCallbacks): String =
        callbacks.hashCode().toString()

    override fun add(
        listener: LevelPlayRewardedListenerCallbacks,
        loadParams: LevelPlayLoadParams
    ) {
        XMediatorLogger.info(debugCategory) { "Adding listener: ${id(listener)}" }
        // Adding the same listener again overwrites its entry under the same key instead of
        // duplicating it, so it is still notified once per event.
        listeners[id(listener)] = WeakReference(listener)
        XMediatorLogger.debug(debugCategory) { "Listeners map after add: ${listeners.keys.toList()}" }
        // A listener added after onAdAvailable would otherwise never hear of the loaded ad, so it
        // gets the cached info directly. APS network data is set for the slot only when nothing is
        // cached.
        if (lastLoadInfo != null) {
            XMediatorLogger.info(debugCategory) { "lastLoadInfo available, calling onAdReady with: $lastLoadInfo" }
            listener.onAdReady(lastLoadInfo)
        } else {
            XMediatorLogger.info(debugCategory) { "lastLoadInfo not available, setting APS network data" }
            LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
        }
    }

    override fun isReady(): Boolean {
        // apply logs the SDK's answer and returns the same Boolean. lastLoadInfo is only logged,
        // so a cached ad alone does not make this true.
        return IronSource.isRewardedVideoAvailable().apply {
            XMediatorLogger.info(debugCategory) { "~Rewarded isReady: $this" }
            XMediatorLogger.debug(debugCategory) { "~Rewarded isReady: $this with adLoadInfo: $lastLoadInfo" }
        }
    }

    override fun onAdAvailable(adInfo: AdInfo?) {
        XMediatorLogger.info(Category.levelPlay) { "~Rewarded onAdAvailable: $adInfo" }
        // Cached before the fan-out so that listeners added from now on receive it in add.
        lastLoadInfo = adInfo
        listeners.values.forEach { it.get()?.onAdReady(adInfo) }
    }

    override fun onAdClicked(
        placement: Placement,
        adInfo: AdInfo?
    ) {
        XMediatorLogger.debug(Category.levelPlay) { "~Rewarded onAdClicked: placement=$placement, adInfo=$adInfo" }
        // Events other than availability are forwarded unchanged and are not cached.
        listeners.values.forEach { it.get()?.onAdClicked(placement, adInfo) }
    }

    override fun onAdClosed(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "~Rewarded onAdClosed: $adInfo" }
        listeners.values.forEach { it.get()?.onAdClosed(adInfo) }
    }

    override fun onAdImpression(impressionData: ImpressionData) {
        XMediatorLogger.info(Category.levelPlay) { "~Rewarded onAdImpression: impressionData=$impressionData" }
        listeners.values.forEach {
            it.get()?.onAdImpression(impressionData)
        }
    }

    override fun onAdOpened(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "~Rewarded onAdOpened: $adInfo" }
        listeners.values.forEach { it.get()?.onAdOpened(adInfo) }
    }

    override fun onAdRewarded(
        placement: Placement?,
        adInfo: AdInfo?
    ) {
        XMediatorLogger.info(Category.levelPlay) { "~Rewarded onAdRewarded: placement=$placement, adInfo=$adInfo" }
        listeners.values.forEach { it.get()?.onAdRewarded(placement, adInfo) }
    }

    override fun onAdShowFailed(
        error: IronSourceError?,
        adInfo: AdInfo?
    ) {
        XMediatorLogger.warning(Category.levelPlay) { "~Rewarded onAdShowFailed: error=$error, adInfo=$adInfo" }
        listeners.values.forEach { it.get()?.onAdShowFailed(error, adInfo) }
    }

    override fun onAdUnavailable() {
        XMediatorLogger.info(Category.levelPlay) { "~Rewarded onAdUnavailable" }
        // Only the cache is cleared and listeners get no callback. Later additions then set APS
        // data instead of receiving an immediate onAdReady.
        lastLoadInfo = null
    }

    override fun register() {
        XMediatorLogger.info(debugCategory) { "Registering rewarded video listener" }
        // Until this runs no SDK callback reaches this handler, so lastLoadInfo stays null and
        // added listeners are never notified.
        IronSource.setLevelPlayRewardedVideoListener(this)
    }

    override fun remove(listener: LevelPlayRewardedListenerCallbacks) {
        XMediatorLogger.info(debugCategory) { "Removing listener: ${id(listener)}" }
        // Looks up the same hash-code key that add used. A listener that was never added leaves
        // the map unchanged.
        listeners.remove(id(listener))
        XMediatorLogger.debug(debugCategory) { "Listeners map after remove: ${listeners.keys.toList()}" }
    }
}
