package com.applovin.mediation.ads;

import android.content.Context;

/**
 * Stand-in for the AppLovin SDK (see com.applovin.sdk.AppLovinSdk): the app-open ad of one ad unit;
 * it loads and shows as the interstitial does (see MaxInterstitialAd).
 */
public class MaxAppOpenAd extends MaxInterstitialAd {
    public MaxAppOpenAd(String adUnitId, Context context) {
        // The context is dropped here, while the SDK uses it to show the ad.
        super(adUnitId, null);
    }

    /** Shows the ad for the app's placement. */
    public void showAd(String placement) {
        showAd(placement, null);
    }
}
