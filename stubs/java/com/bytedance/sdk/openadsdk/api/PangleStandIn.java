package com.bytedance.sdk.openadsdk.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in, no class of the real Pangle SDK: the state that the stand-in's classes share and its
 * rule for a load. A load fails while the SDK has not started, and for a placement id that is blank
 * or not a number (Pangle's placement ids are numbers); any other load fills. Every loaded ad bids
 * the same price.
 */
public final class PangleStandIn {
    public static final int NOT_INITIALIZED = -1;
    public static final int NO_FILL = 20001;
    public static final double PRICE = 1.0;

    private static Context context;

    private PangleStandIn() {
    }

    public static boolean isInitialized() {
        return context != null;
    }

    /** The SDK has started with the app's context. */
    public static void started(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context context() {
        return context;
    }

    /** Tells the load's listener of the error and returns true when the load fails. */
    public static boolean failed(String placementId, PAGLoadListener<?> listener) {
        if (!isInitialized()) {
            listener.onError(NOT_INITIALIZED, "Pangle SDK is not initialized");
            return true;
        }
        if (placementId == null || !placementId.matches("[0-9]+")) {
            listener.onError(NO_FILL, "No ad for placement '" + placementId + "'");
            return true;
        }
        return false;
    }

    /** What a loaded ad tells of itself, its price among it. */
    public static Map<String, Object> mediaExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("price", PRICE);
        return info;
    }
}
