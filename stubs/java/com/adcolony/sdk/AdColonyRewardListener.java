package com.adcolony.sdk;

/** Stand-in for the AdColony SDK's reward listener (see AdColony). */
public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
