/*
 * Only listeners of this type get onEarnedReward; the relay casts to this type and skips other
 * listeners without error.
 */
package com.drabenex.android.xmediator.unityproxy.rewarded;

import com.drabenex.android.xmediator.unityproxy.fullscreen.UnityFullscreenListener;

/**
 * Implemented on the Unity side: what happens to a rewarded ad, and when its user earned the reward.
 */
public interface UnityRewardedListener extends UnityFullscreenListener {
    void onEarnedReward();
}
