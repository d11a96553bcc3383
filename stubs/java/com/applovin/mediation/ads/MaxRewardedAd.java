package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin SDK (see com.applovin.sdk.AppLovinSdk): the rewarded ad of one ad unit,
 * one instance per ad unit until it is destroyed. A shown ad is watched to its end, so the user is
 * rewarded before it is hidden, except that of an ad unit whose id begins with "skipped", which the
 * user closes before its end.
 */
public class MaxRewardedAd extends MaxInterstitialAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            instances.put(adUnitId, ad = new MaxRewardedAd(adUnitId, activity));
        }
        return ad;
    }

    public static MaxRewardedAd getInstance(String adUnitId, AppLovinSdk sdk, Activity activity) {
        // The sdk argument is ignored here, while the SDK binds the ad to the instance it is
        // given.
        return getInstance(adUnitId, activity);
    }

    public void setListener(MaxRewardedAdListener listener) {
        super.setListener(listener);
    }

    @Override
    public void destroy() {
        super.destroy();
        instances.remove(getAdUnitId(), this);
    }

    @Override
    protected void watch() {
        MaxRewardedAdListener rewardedListener = (MaxRewardedAdListener) listener;
        rewardedListener.onRewardedVideoStarted(this);
        if (getAdUnitId().startsWith("skipped")) {
            return;
        }
        rewardedListener.onRewardedVideoCompleted(this);
        // This reward has no label or amount, while the SDK's MaxReward carries both.
        rewardedListener.onUserRewarded(this, new MaxReward() {
        });
    }
}
