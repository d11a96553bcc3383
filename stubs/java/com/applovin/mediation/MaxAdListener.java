package com.applovin.mediation;

/**
 * Stand-in for the AppLovin SDK (see com.applovin.sdk.AppLovinSdk): events of a fullscreen ad, in
 * the generation whose errors are int codes.
 */
public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);

    void onAdLoadFailed(String adUnitId, int errorCode);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    void onAdDisplayFailed(MaxAd ad, int errorCode);
}
