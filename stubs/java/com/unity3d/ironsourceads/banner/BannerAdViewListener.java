package com.unity3d.ironsourceads.banner;

/** Stand-in for the ironSource SDK's bidding banner view callbacks (not the real SDK). */
public interface BannerAdViewListener {
    void onBannerAdShown(BannerAdView bannerAdView);

    void onBannerAdClicked(BannerAdView bannerAdView);
}
