package com.facebook.ads;

import android.content.Context;

/** Stand-in for the Audience Network SDK's rewarded video (see FullscreenAd): impression, completed, closed. */
public class RewardedVideoAd extends FullscreenAd<RewardedVideoAdListener> {
    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    void watch(RewardedVideoAdListener listener) {
        listener.onLoggingImpression(this);
        listener.onRewardedVideoCompleted();
        listener.onRewardedVideoClosed();
    }
}
