/*
 * Adds a rewardListener, null until set, to the full-screen adapter base; load, show and destroy
 * still forward to onLoad, onShowed and onDestroy.
 */
package com.drabenex.xmediator.core.domain.rewarded

import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.Rewardable

/**
 * A full-screen ad that also reports the reward. Networks whose one adapter serves both formats
 * return it as an InterstitialAdapter too.
 */
abstract class RewardedAdapter : InterstitialAdapter(), Rewardable {
    override var rewardListener: RewardListener? = null
}
