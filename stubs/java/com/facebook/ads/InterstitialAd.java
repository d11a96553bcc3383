package com.facebook.ads;

import android.content.Context;

/** Stand-in for the Audience Network SDK's interstitial (see FullscreenAd): displayed, impression, dismissed. */
public class InterstitialAd extends FullscreenAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    void watch(InterstitialAdListener listener) {
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        listener.onInterstitialDismissed(this);
    }
}
