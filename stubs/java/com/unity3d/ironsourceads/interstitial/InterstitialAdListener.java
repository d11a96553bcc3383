package com.unity3d.ironsourceads.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** Stand-in for the ironSource SDK's bidding interstitial show callbacks (not the real SDK). */
public interface InterstitialAdListener {
    void onInterstitialAdShown(InterstitialAd interstitialAd);

    void onInterstitialAdFailedToShow(InterstitialAd interstitialAd, IronSourceError error);

    void onInterstitialAdClicked(InterstitialAd interstitialAd);

    void onInterstitialAdDismissed(InterstitialAd interstitialAd);
}
