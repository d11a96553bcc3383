package com.unity3d.ironsourceads.banner;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** Stand-in for the ironSource SDK's bidding banner load callback (not the real SDK). */
public interface BannerAdLoaderListener {
    void onBannerAdLoaded(BannerAdView bannerAdView);

    void onBannerAdLoadFailed(IronSourceError error);
}
