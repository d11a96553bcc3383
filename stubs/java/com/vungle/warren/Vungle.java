package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Vungle 6 SDK (com.vungle.warren, as the Lua plugin tpnvunglefactory calls it):
 * no ad service is reached. Init and loads succeed; a played ad starts and ends completed. Like an
 * auto-cached placement, a placement that was played is cached again, and the last init callback
 * is told so. Callbacks come on the main thread.
 */
public class Vungle {
    public enum Consent {
        OPTED_IN, OPTED_OUT
    }

    private static final Handler mainThread = new Handler(Looper.getMainLooper());
    private static final Set<String> cachedPlacements = new HashSet<>();
    private static boolean initialized;
    private static InitCallback initCallback;
    private static Consent consent;

    public static void init(String appId, Context context, final InitCallback callback) {
        // The app id is neither checked nor used here; the real SDK sends it to its service and
        // reports an unknown one through onError.
        initCallback = callback;
        mainThread.post(() -> {
            initialized = true;
            callback.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consent = status;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        mainThread.post(() -> {
            cachedPlacements.add(placementId);
            callback.onAdLoad(placementId);
        });
    }

    public static boolean canPlayAd(String placementId) {
        return cachedPlacements.contains(placementId);
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        if (!cachedPlacements.remove(placementId)) {
            mainThread.post(() -> callback.onError(placementId, new IllegalStateException("No ad cached for " + placementId)));
            return;
        }
        mainThread.post(() -> {
            callback.onAdStart(placementId);
            callback.onAdEnd(placementId, true, false);
            cachedPlacements.add(placementId);
            initCallback.onAutoCacheAdAvailable(placementId);
        });
    }
}
