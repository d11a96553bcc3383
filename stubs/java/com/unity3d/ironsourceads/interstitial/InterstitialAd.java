package com.unity3d.ironsourceads.interstitial;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdInfo;
import com.unity3d.ironsourceads.IronSourceStandIn;

/**
 * Stand-in for the ironSource SDK's loaded bidding interstitial (not the real SDK). It shows once,
 * starting no activity: it tells its listener that it was shown, then dismissed.
 */
public final class InterstitialAd {
    private final AdInfo adInfo;
    private InterstitialAdListener listener;
    private boolean readyToShow = true;

    InterstitialAd(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public boolean isReadyToShow() {
        return readyToShow;
    }

    public InterstitialAdListener getListener() {
        return listener;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (listener == null) {
            return;
        }
        if (!readyToShow) {
            listener.onInterstitialAdFailedToShow(this, new IronSourceError(IronSourceStandIn.NO_FILL, "Ad was already shown"));
            return;
        }
        readyToShow = false;
        // No click is ever reported here; the real SDK calls onInterstitialAdClicked when the user
        // taps the shown ad.
        listener.onInterstitialAdShown(this);
        listener.onInterstitialAdDismissed(this);
    }
}
