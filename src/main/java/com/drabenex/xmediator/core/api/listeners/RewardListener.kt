/*
 * Implemented by Rewarded.Listener.
 */
package com.drabenex.xmediator.core.api.listeners

/**
 * Told when the user of a rewarded ad earned the reward.
 */
interface RewardListener {
    fun onEarnedReward()
}
