package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.HashMap;

/**
 * Stand-in for the InMobi SDK's banner (see InMobiInterstitial for the load rule): a plain coloured
 * view of the banner size. A loaded banner counts its impression when it is first attached to a
 * window; a click on it is the ad's click.
 */
public class InMobiBanner extends RelativeLayout {
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final long placementId;
    private BannerAdEventListener listener;
    private boolean impressionPending;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
        setBackgroundColor(Color.rgb(64, 160, 90));
        setOnClickListener(view -> listener.onAdClicked(this, new HashMap<>()));
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /** The size in dp. */
    public void setBannerSize(int width, int height) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (width * density));
        setMinimumHeight((int) (height * density));
    }

    /**
     * Each load gives a single ad; the InMobi banner also refreshes itself on a timer by default,
     * which this stub never does.
     */
    public void load() {
        mainThread.post(() -> {
            InMobiAdRequestStatus failure = InMobiAdRequestStatus.failureOf(placementId);
            if (failure != null) {
                listener.onAdLoadFailed(this, failure);
            } else {
                impressionPending = true;
                listener.onAdLoadSucceeded(this, new AdMetaInfo());
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (impressionPending) {
            impressionPending = false;
            listener.onAdImpression(this);
        }
    }

    public void destroy() {
        impressionPending = false;
        setOnClickListener(null);
    }
}
