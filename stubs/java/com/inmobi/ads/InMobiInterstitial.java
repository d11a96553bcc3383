package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.HashMap;

/**
 * Stand-in for the InMobi SDK's full-screen ad (see InMobiSdk). A load of a placement id of 0 or
 * below fails with NO_FILL; any other loads. A show of a ready ad starts no activity: it fires
 * displayed, the impression, the rewards unlocked and dismissed; the ad is then used up. Listener
 * calls come on the main thread.
 */
public class InMobiInterstitial {
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        mainThread.post(() -> {
            InMobiAdRequestStatus failure = InMobiAdRequestStatus.failureOf(placementId);
            if (failure != null) {
                listener.onAdLoadFailed(this, failure);
            } else {
                ready = true;
                listener.onAdLoadSucceeded(this, new AdMetaInfo());
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            mainThread.post(() -> listener.onAdDisplayFailed(this));
            return;
        }
        ready = false;
        mainThread.post(() -> {
            listener.onAdDisplayed(this, new AdMetaInfo());
            listener.onAdImpression(this);
            // Fired for every ad here, with no rewards; InMobi calls it only for rewarded
            // placements, with the reward.
            listener.onRewardsUnlocked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }
}
