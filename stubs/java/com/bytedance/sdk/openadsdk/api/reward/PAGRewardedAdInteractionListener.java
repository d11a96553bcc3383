package com.bytedance.sdk.openadsdk.api.reward;

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener;

/** Stand-in for the Pangle SDK's shown-rewarded-ad callbacks (not the real SDK). */
public interface PAGRewardedAdInteractionListener extends PAGAdInteractionListener {
    void onUserEarnedReward(PAGRewardItem item);

    /**
     * This stub's PAGRewardedAd never calls it.
     */
    void onUserEarnedRewardFail(int code, String message);
}
