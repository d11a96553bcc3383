package com.unity3d.ironsourceads.rewarded;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdInfo;
import com.unity3d.ironsourceads.IronSourceStandIn;

/**
 * Stand-in for the ironSource SDK's loaded bidding rewarded ad (not the real SDK). It shows once,
 * starting no activity: it tells its listener that it was shown, that the user earned
 * the reward, then that it was dismissed.
 */
public final class RewardedAd {
    private final AdInfo adInfo;
    private RewardedAdListener listener;
    private boolean readyToShow = true;

    RewardedAd(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public boolean isReadyToShow() {
        return readyToShow;
    }

    public RewardedAdListener getListener() {
        return listener;
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (listener == null) {
            return;
        }
        if (!readyToShow) {
            listener.onRewardedAdFailedToShow(this, new IronSourceError(IronSourceStandIn.NO_FILL, "Ad was already shown"));
            return;
        }
        readyToShow = false;
        // No click is ever reported here; the real SDK calls onRewardedAdClicked when the user
        // taps the shown ad.
        listener.onRewardedAdShown(this);
        listener.onUserEarnedReward(this);
        listener.onRewardedAdDismissed(this);
    }
}
