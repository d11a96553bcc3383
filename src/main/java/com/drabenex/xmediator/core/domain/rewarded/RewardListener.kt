/*
 * A rewarded adapter reports an earned reward through this single callback.
 */
package com.drabenex.xmediator.core.domain.rewarded

/**
 * How a rewarded adapter reports that the user earned the reward.
 */
interface RewardListener {
    fun onEarnReward()
}
