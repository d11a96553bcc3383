package com.swrve.sdk;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Swrve SDK (the Swrve service can't be had here): the game's Swrve instance,
 * started with the process; events go to the device log, under the tag SwrveSDK, instead of being
 * uploaded.
 */
public class SwrveSDK {
    private static final Swrve instance = new Swrve();

    public static ISwrveBase getInstance() {
        return instance;
    }

    public static void event(String name, Map<String, String> payload) {
        Log.i("SwrveSDK", "event " + name + " " + new TreeMap<>(payload));
    }
}
