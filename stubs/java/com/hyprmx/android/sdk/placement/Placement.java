package com.hyprmx.android.sdk.placement;

import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.core.HyprMXErrors;

/**
 * Stand-in for the HyprMX SDK (see com.hyprmx.android.sdk.core.HyprMX): a placement. A load
 * makes an ad available; a shown ad starts and is closed finished, as when watched to the end.
 */
public class Placement {
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private PlacementListener listener;
    private boolean adAvailable;

    public void setPlacementListener(PlacementListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        mainThread.post(() -> {
            adAvailable = true;
            listener.onAdAvailable(this);
        });
    }

    public boolean isAdAvailable() {
        return adAvailable;
    }

    public void showAd() {
        if (!adAvailable) {
            mainThread.post(() -> listener.onAdDisplayError(this, HyprMXErrors.NO_FILL));
            return;
        }
        adAvailable = false;
        mainThread.post(() -> {
            listener.onAdStarted(this);
            // No onAdRewarded is called here, even for a rewarded listener; the HyprMX SDK rewards
            // a finished rewarded placement through it.
            listener.onAdClosed(this, true);
        });
    }
}
