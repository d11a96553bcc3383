package com.applovin.sdk;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the AppLovin SDK (see AppLovinSdk): the app's events, written to the device log.
 */
public class AppLovinEventService {
    public void trackEvent(String name, Map<String, String> parameters) {
        // Only logs and sends nothing, unlike the SDK.
        Log.i("AppLovinSdk", "event " + name + " " + parameters);
    }
}
