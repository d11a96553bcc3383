package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin SDK (see com.applovin.sdk.AppLovinSdk): a banner view of one ad unit.
 * A load follows the interstitial's fill rule (see MaxInterstitialAd). A loaded view pays its
 * revenue (its impression) when it is first attached to a window after the load; a click on it is
 * the ad's click. It does not refresh by itself. A destroyed view fires nothing more.
 */
public class MaxAdView extends FrameLayout implements MaxAd {
    private final String adUnitId;
    private final MaxAdFormat adFormat;
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    private boolean loaded;
    private boolean displayed;
    private boolean destroyed;

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
        setOnClickListener(view -> {
            if (loaded && !destroyed) {
                listener.onAdClicked(this);
            }
        });
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void loadAd() {
        mainThread.post(() -> {
            if (destroyed) {
                return;
            }
            MaxError noFill = MaxInterstitialAd.noFill(adUnitId);
            if (noFill != null) {
                listener.onAdLoadFailed(adUnitId, noFill.getCode());
                listener.onAdLoadFailed(adUnitId, noFill);
                return;
            }
            loaded = true;
            displayed = false;
            listener.onAdLoaded(this);
            if (isAttachedToWindow()) {
                display();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        display();
    }

    private void display() {
        if (loaded && !displayed && !destroyed) {
            displayed = true;
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(this);
            }
        }
    }

    /**
     * Only sets a flag that silences later events, while the SDK's destroy releases the banner's
     * resources.
     */
    public void destroy() {
        destroyed = true;
    }
}
