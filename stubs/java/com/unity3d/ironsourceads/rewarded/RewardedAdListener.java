package com.unity3d.ironsourceads.rewarded;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** Stand-in for the ironSource SDK's bidding rewarded ad show callbacks (not the real SDK). */
public interface RewardedAdListener {
    void onRewardedAdShown(RewardedAd rewardedAd);

    void onRewardedAdFailedToShow(RewardedAd rewardedAd, IronSourceError error);

    void onRewardedAdClicked(RewardedAd rewardedAd);

    void onRewardedAdDismissed(RewardedAd rewardedAd);

    void onUserEarnedReward(RewardedAd rewardedAd);
}
