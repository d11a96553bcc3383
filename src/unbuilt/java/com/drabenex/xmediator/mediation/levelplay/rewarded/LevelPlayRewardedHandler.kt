/*
 * Singleton that forwards the `LevelPlayRewarded` operations to a delegate chosen at init time.
 * The delegate starts as a disabled handler. `initWith` replaces it with a manual or an automatic
 * handler, depending on `automaticRewardedDisabled`, unless the new rewarded API is enabled; in
 * that case it returns at once and leaves the disabled handler in place. The rewarded price floor
 * is set at init and set again on each `add` from that load's parameters.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import com.drabenex.xmediator.mediation.levelplay.LevelPlayInitParams
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.setPriceFloorForAdType
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData

internal object LevelPlayRewardedHandler : LevelPlayRewarded {

    /**
     * Replaced only inside `initWith`; every other member reads it on each call.
     */
    private var rewardedHandler: LevelPlayRewarded = DisabledLevelPlayRewardedHandler()

    fun initWith(initParams: LevelPlayInitParams) {
        if (initParams.useNewRewardedAPI) return // Handled by the new Rewarded API

        rewardedHandler = if (initParams.automaticRewardedDisabled) {
            LevelPlayManualRewardedHandler()
        } else {
            LevelPlayAutomaticRewardedHandler()
        }

        // Runs after the delegate is swapped, so `register` acts on the newly chosen handler.
        setPriceFloorForAdType(IronSource.AD_UNIT.REWARDED_VIDEO, initParams.priceFloor)
        register()
    }

    override val isReady: Boolean
        get() = rewardedHandler.isReady

    override fun add(listener: LevelPlayRewardedListenerCallbacks, loadParams: LevelPlayLoadParams) {
        // A per-load floor overrides the one set at init before the listener is handed to the
        // delegate.
        setPriceFloorForAdType(IronSource.AD_UNIT.REWARDED_VIDEO, loadParams.priceFloor)
        rewardedHandler.add(listener, loadParams)
    }

    override fun register() {
        rewardedHandler.register()
    }

    override fun remove(listener: LevelPlayRewardedListenerCallbacks) {
        rewardedHandler.remove(listener)
    }

    override fun onAdImpression(impressionData: ImpressionData) {
        rewardedHandler.onAdImpression(impressionData)
    }
}
