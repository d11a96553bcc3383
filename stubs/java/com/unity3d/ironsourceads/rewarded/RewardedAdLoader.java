package com.unity3d.ironsourceads.rewarded;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdInfo;
import com.unity3d.ironsourceads.IronSourceStandIn;

/**
 * Stand-in for the ironSource SDK's bidding rewarded ad loader (not the real SDK): it answers at
 * once, by IronSourceStandIn's load rule.
 */
public final class RewardedAdLoader {
    private RewardedAdLoader() {
    }

    public static void loadAd(RewardedAdRequest request, RewardedAdLoaderListener listener) {
        IronSourceError error = IronSourceStandIn.loadError(request.instanceId, request.adm);
        if (error != null) {
            listener.onRewardedAdLoadFailed(error);
        } else {
            listener.onRewardedAdLoaded(new RewardedAd(new AdInfo(request.instanceId)));
        }
    }
}
