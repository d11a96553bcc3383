package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy SDK (the API generation that the Lua plugin tpntapjoy calls): no ad
 * service is reached. Connecting needs an SDK key and writes the consent it would send to the
 * device log; placements request and show content as TJPlacement says. Callbacks come on the main
 * thread.
 */
public class Tapjoy {
    static final Handler mainThread = new Handler(Looper.getMainLooper());
    private static boolean connected;
    private static String userConsent;
    private static boolean subjectToGDPR;
    private static Activity activity;

    public static void connect(Context context, String sdkKey, Hashtable<?, ?> flags, final TJConnectListener listener) {
        // The flags are ignored and any non-empty key connects without reaching a server; the real
        // SDK fails to connect with a key its servers don't accept.
        final boolean valid = sdkKey != null && !sdkKey.isEmpty();
        Log.i("Tapjoy", "connect with user consent " + userConsent + ", subject to GDPR " + subjectToGDPR);
        mainThread.post(() -> {
            connected = valid;
            if (valid) {
                listener.onConnectSuccess();
            } else {
                listener.onConnectFailure();
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setUserConsent(String value) {
        userConsent = value;
    }

    public static void subjectToGDPR(boolean value) {
        subjectToGDPR = value;
    }

    public static void setActivity(Activity value) {
        // The activity is stored but never read, so shown content depends on no activity.
        activity = value;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }
}
