package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the Singular SDK (the Singular service can't be had here): after init, events and
 * revenue go to the device log, under the tag Singular, with the custom user id, instead of being
 * sent. Before init nothing is sent and false comes back.
 */
public class Singular {
    private static SingularConfig config;
    private static String customUserId;

    public static void init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        // Init here only keeps the config and logs the key: no session is started and the secret
        // is never read, unlike the real SDK.
        Log.i("Singular", "init " + config.apiKey);
    }

    public static void setCustomUserId(String userId) {
        customUserId = userId;
    }

    public static void unsetCustomUserId() {
        customUserId = null;
    }

    public static boolean eventJSON(String name, JSONObject args) {
        return send("event " + name + " " + args);
    }

    public static boolean revenue(String currency, double amount, String productSKU, String productName,
                                  String productCategory, int productQuantity, double productPrice) {
        return send(String.format("revenue %s %s %s (%s, %s, %d x %s)", amount, currency, productSKU, productName,
                productCategory, productQuantity, productPrice));
    }

    private static boolean send(String text) {
        if (config == null) {
            return false;
        }
        Log.i("Singular", text + " user=" + customUserId);
        return true;
    }
}
