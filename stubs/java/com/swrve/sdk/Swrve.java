package com.swrve.sdk;

import android.util.Log;

/**
 * Stand-in for the Swrve SDK (see SwrveSDK): the SDK instance, which registers the push token
 * that its messaging service last received.
 */
public class Swrve implements ISwrveBase {
    String pushToken;

    public void onTokenRefresh() {
        Log.i("SwrveSDK", "push token refreshed: " + pushToken);
    }
}
