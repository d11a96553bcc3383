package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.PangleStandIn;

import java.util.Map;

/**
 * Stand-in for the Pangle SDK's rewarded ad (not the real SDK): a load answers at once by
 * PangleStandIn's rule; a loaded ad shows once, starting no activity: it tells its listener that
 * it was shown, that the user earned the reward, then that it was dismissed.
 */
public class PAGRewardedAd {
    private PAGRewardedAdInteractionListener listener;
    private boolean shown;

    public static void loadAd(String placementId, PAGRewardedRequest request, PAGRewardedAdLoadListener listener) {
        if (!PangleStandIn.failed(placementId, listener)) {
            listener.onAdLoaded(new PAGRewardedAd());
        }
    }

    public Map<String, Object> getMediaExtraInfo() {
        return PangleStandIn.mediaExtraInfo();
    }

    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (shown || listener == null) {
            return;
        }
        shown = true;
        listener.onAdShowed();
        // The reward is always 1 "reward", while the SDK reports the amount and name set for the
        // placement.
        listener.onUserEarnedReward(new PAGRewardItem(1, "reward"));
        listener.onAdDismissed();
    }
}
