package com.swrve.sdk;

import android.util.Log;

/**
 * Stand-in for the Swrve SDK (see SwrveSDK): its log.
 */
public class SwrveLogger {
    public static void e(String message) {
        Log.e("SwrveSDK", message);
    }
}
