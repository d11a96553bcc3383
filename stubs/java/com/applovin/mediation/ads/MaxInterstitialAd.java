package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

/**
 * Stand-in for the AppLovin SDK (see com.applovin.sdk.AppLovinSdk): an interstitial of one ad unit.
 * A load succeeds; a show of a loaded ad is displayed and then hidden, as when the user closes it.
 * Listener calls come on the main thread.
 */
public class MaxInterstitialAd implements MaxAd {
    private final String adUnitId;
    protected MaxAdListener listener;
    private boolean ready;
    protected final Handler mainThread = new Handler(Looper.getMainLooper());

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        mainThread.post(() -> {
            ready = true;
            listener.onAdLoaded(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            mainThread.post(() -> listener.onAdDisplayFailed(this, -1));
            return;
        }
        ready = false;
        mainThread.post(() -> {
            listener.onAdDisplayed(this);
            watch();
            listener.onAdHidden(this);
        });
    }

    /** What happens between display and hide. */
    protected void watch() {
    }
}
