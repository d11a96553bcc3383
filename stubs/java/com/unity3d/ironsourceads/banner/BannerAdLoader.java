package com.unity3d.ironsourceads.banner;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdInfo;
import com.unity3d.ironsourceads.IronSourceStandIn;

/**
 * Stand-in for the ironSource SDK's bidding banner loader (not the real SDK): it answers at once,
 * by IronSourceStandIn's load rule, with a view of the size asked for.
 */
public final class BannerAdLoader {
    private BannerAdLoader() {
    }

    public static void loadAd(BannerAdRequest request, BannerAdLoaderListener listener) {
        IronSourceError error = IronSourceStandIn.loadError(request.instanceId, request.adm);
        if (error != null) {
            listener.onBannerAdLoadFailed(error);
        } else {
            listener.onBannerAdLoaded(new BannerAdView(request.context, new AdInfo(request.instanceId), request.size));
        }
    }
}
