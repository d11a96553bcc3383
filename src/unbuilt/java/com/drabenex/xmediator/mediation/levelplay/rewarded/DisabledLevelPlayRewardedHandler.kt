/*
 * Implements the rewarded-ad handler contract as a no-op. register, add, remove and onAdImpression
 * only write a debug log line, so no listener is stored, nothing is registered with the SDK and no
 * callback is ever forwarded.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.ironsource.mediationsdk.impressionData.ImpressionData

internal class DisabledLevelPlayRewardedHandler : LevelPlayRewarded {

    override fun register() {
        XMediatorLogger.debug(Category.levelPlay) { "Rewarded handler disabled: register ignored" }
    }

    override fun add(
        listener: LevelPlayRewardedListenerCallbacks,
        loadParams: LevelPlayLoadParams
    ) {
        XMediatorLogger.debug(Category.levelPlay) { "Rewarded handler disabled: add ignored" }
    }

    /**
     * Always false, whatever the SDK holds, because this handler never registers for or tracks
     * rewarded ads.
     */
    override fun isReady(): Boolean = false

    override fun remove(listener: LevelPlayRewardedListenerCallbacks) {
        XMediatorLogger.debug(Category.levelPlay) { "Rewarded handler disabled: remove ignored" }
    }

    override fun onAdImpression(impressionData: ImpressionData) {
        XMediatorLogger.debug(
            Category.levelPlay
        ) { "Rewarded handler disabled: onAdImpression ignored" }
    }

}
