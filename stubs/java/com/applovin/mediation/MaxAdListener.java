package com.applovin.mediation;

/**
 * Stand-in for the AppLovin SDK (see com.applovin.sdk.AppLovinSdk): events of a fullscreen ad.
 * A failure comes in both API generations' forms, an int code (the Lua plugins) and a MaxError
 * (the SDK's adapters); a listener takes the one it knows.
 */
public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);

    /**
     * These have empty defaults, while the SDK's interface makes implementers write failure
     * handlers.
     */
    default void onAdLoadFailed(String adUnitId, int errorCode) {
    }

    default void onAdLoadFailed(String adUnitId, MaxError error) {
    }

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    default void onAdDisplayFailed(MaxAd ad, int errorCode) {
    }

    default void onAdDisplayFailed(MaxAd ad, MaxError error) {
    }
}
