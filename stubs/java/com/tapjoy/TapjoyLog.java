package com.tapjoy;

import android.util.Log;

/**
 * Stand-in for the Tapjoy SDK (see Tapjoy): its log.
 */
public class TapjoyLog {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
