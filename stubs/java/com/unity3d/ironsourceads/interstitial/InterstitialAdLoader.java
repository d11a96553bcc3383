package com.unity3d.ironsourceads.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdInfo;
import com.unity3d.ironsourceads.IronSourceStandIn;

/**
 * Stand-in for the ironSource SDK's bidding interstitial loader (not the real SDK): it answers at
 * once, by IronSourceStandIn's load rule.
 */
public final class InterstitialAdLoader {
    private InterstitialAdLoader() {
    }

    public static void loadAd(InterstitialAdRequest request, InterstitialAdLoaderListener listener) {
        IronSourceError error = IronSourceStandIn.loadError(request.instanceId, request.adm);
        if (error != null) {
            listener.onInterstitialAdLoadFailed(error);
        } else {
            listener.onInterstitialAdLoaded(new InterstitialAd(new AdInfo(request.instanceId)));
        }
    }
}
