package com.drabenex.xmediator.mediation.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * AdColony reports rewards through a single static listener; this class registers
 * itself as that listener and routes each reward to the listener added for its zone.
 */
internal class RewardedCallbacks : AdColonyRewardListener {

    /**
     * Listeners are held weakly, so an adapter that has been collected gets no reward, and the
     * reward is dropped.
     */
    private val rewardedMap = ConcurrentHashMap<String, WeakReference<AdColonyRewardListener>>()

    init {
        AdColony.setRewardListener(this)
    }

    fun add(zoneID: String, adapter: AdColonyRewardListener) {
        // Each zone has only one listener. Adding another for the same zone replaces the earlier
        // one.
        rewardedMap[zoneID] = WeakReference(adapter)
    }

    override fun onReward(adColonyReward: AdColonyReward) {
        rewardedMap[adColonyReward.zoneID]?.get()?.onReward(adColonyReward)
    }

    fun remove(zoneID: String, adapter: AdColonyRewardListener) {
        // The entry is removed only if it still points to this adapter. A late remove from an
        // older adapter therefore leaves a newer registration for the same zone in place.
        if (rewardedMap[zoneID]?.get() == adapter) {
            rewardedMap.remove(zoneID)
        }
    }
}
