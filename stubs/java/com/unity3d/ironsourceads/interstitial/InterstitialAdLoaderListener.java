package com.unity3d.ironsourceads.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** Stand-in for the ironSource SDK's bidding interstitial load callback (not the real SDK). */
public interface InterstitialAdLoaderListener {
    void onInterstitialAdLoaded(InterstitialAd interstitialAd);

    void onInterstitialAdLoadFailed(IronSourceError error);
}
