/*
 * Marks an adapter that reports earned rewards through rewardListener.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

import com.drabenex.xmediator.core.domain.rewarded.RewardListener

interface Rewardable {
    var rewardListener: RewardListener?
}
