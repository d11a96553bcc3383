package com.hyprmx.android.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.placement.Placement;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the HyprMX SDK (the API generation that the Lua plugin tpnhyprmx calls): no ad
 * service is reached. Initialization needs a distributor id; placements exist once it is done.
 * Callbacks come on the main thread.
 */
public final class HyprMX {
    public static final HyprMX INSTANCE = new HyprMX();

    private final Map<String, Placement> placements = new HashMap<>();
    private boolean initialized;
    private ConsentStatus consentStatus;

    private HyprMX() {
    }

    public void initialize(Context context, String distributorId, String userId, ConsentStatus consentStatus,
                           final HyprMXIf.HyprMXInitializationListener listener) {
        this.consentStatus = consentStatus;
        final boolean valid = distributorId != null && !distributorId.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = valid;
            if (valid) {
                listener.initializationComplete();
            } else {
                listener.initializationFailed();
            }
        });
    }

    public Placement getPlacement(String name) {
        if (!initialized) {
            return null;
        }
        Placement placement = placements.get(name);
        if (placement == null) {
            placements.put(name, placement = new Placement());
        }
        return placement;
    }
}
