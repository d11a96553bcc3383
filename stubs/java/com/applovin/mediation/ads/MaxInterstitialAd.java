package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin SDK (see com.applovin.sdk.AppLovinSdk): an interstitial of one ad unit.
 * A load fails with 204 "No Fill" when the ad unit id is empty or begins with "unknown", and
 * succeeds otherwise. A show of a loaded ad is displayed, pays its revenue and is then hidden, as
 * when the user closes it; a show of an ad that is not loaded, or of an ad unit whose id begins
 * with "undisplayable", fails to display (-1). A destroyed
 * ad fires nothing more. Failures come in both listener forms; calls come on the main thread.
 */
public class MaxInterstitialAd implements MaxAd {
    private final String adUnitId;
    protected MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private String placement;
    private boolean ready;
    private boolean destroyed;
    protected final Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * The activity is ignored in this stub, while the SDK uses it to show the ad.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public MaxInterstitialAd(String adUnitId, AppLovinSdk sdk, Activity activity) {
        this(adUnitId, activity);
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void loadAd() {
        post(() -> {
            MaxError noFill = noFill(adUnitId);
            if (noFill != null) {
                listener.onAdLoadFailed(adUnitId, noFill.getCode());
                listener.onAdLoadFailed(adUnitId, noFill);
                return;
            }
            ready = true;
            listener.onAdLoaded(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready || adUnitId.startsWith("undisplayable")) {
            MaxError notReady = new MaxError(-1, "Ad not ready");
            post(() -> {
                listener.onAdDisplayFailed(this, notReady.getCode());
                listener.onAdDisplayFailed(this, notReady);
            });
            return;
        }
        ready = false;
        // Display, revenue, watch and hide run in one main-thread task with no time between them,
        // while in the SDK the ad stays on screen until the user closes it.
        post(() -> {
            listener.onAdDisplayed(this);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(this);
            }
            watch();
            listener.onAdHidden(this);
        });
    }

    /** Shows the ad for the app's placement (the place in the app it is shown in). */
    public void showAd(String placement, Activity activity) {
        this.placement = placement;
        showAd();
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }

    /** What happens between display and hide. */
    protected void watch() {
    }

    private void post(Runnable event) {
        mainThread.post(() -> {
            if (!destroyed) {
                event.run();
            }
        });
    }

    /** The stand-in's fill rule: null when the ad unit is filled. */
    static MaxError noFill(String adUnitId) {
        return adUnitId == null || adUnitId.isEmpty() || adUnitId.startsWith("unknown") ? new MaxError(204, "No Fill") : null;
    }
}
