package com.applovin.mediation;

/**
 * Stand-in for the AppLovin SDK (see com.applovin.sdk.AppLovinSdk): the reward of a rewarded ad.
 */
public interface MaxReward {
}
