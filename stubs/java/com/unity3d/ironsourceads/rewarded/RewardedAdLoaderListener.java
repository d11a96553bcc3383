package com.unity3d.ironsourceads.rewarded;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** Stand-in for the ironSource SDK's bidding rewarded ad load callback (not the real SDK). */
public interface RewardedAdLoaderListener {
    void onRewardedAdLoaded(RewardedAd rewardedAd);

    void onRewardedAdLoadFailed(IronSourceError error);
}
