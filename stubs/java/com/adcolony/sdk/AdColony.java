/*
 * configure ignores the options and zone ids and fails only on a null application or a missing app
 * id, whereas the SDK applies the options' privacy and test settings.
 */
package com.adcolony.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Stand-in for the AdColony SDK (no ads are fetched from a server). configure records the
 * application; a request before it is not sent (returns false). A request for a zone id that is
 * empty or begins with "unknown" is not filled; any other zone is filled. Listener calls come on
 * the main thread.
 */
public class AdColony {
    static final Handler mainThread = new Handler(Looper.getMainLooper());
    private static Application application;
    private static AdColonyRewardListener rewardListener;

    public static boolean configure(Application application, AdColonyAppOptions options, String appId, String... zoneIds) {
        if (application == null || appId == null || appId.isEmpty()) {
            return false;
        }
        AdColony.application = application;
        return true;
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        return request(zoneId, listener::onRequestNotFilled,
                () -> listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener)));
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        return request(zoneId, listener::onRequestNotFilled,
                () -> listener.onRequestFilled(new AdColonyAdView(application, size, listener)));
    }

    private static boolean request(String zoneId, Consumer<AdColonyZone> notFilled, Runnable filled) {
        if (application == null) {
            return false;
        }
        mainThread.post(() -> {
            if (zoneId == null || zoneId.isEmpty() || zoneId.startsWith("unknown")) {
                notFilled.accept(new AdColonyZone(zoneId));
            } else {
                filled.run();
            }
        });
        return true;
    }

    /** A full view of a rewarded zone's ad earns the reward. */
    static void reward(String zoneId) {
        if (rewardListener != null) {
            rewardListener.onReward(new AdColonyReward(zoneId));
        }
    }
}
