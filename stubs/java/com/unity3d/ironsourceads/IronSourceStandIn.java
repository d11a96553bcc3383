package com.unity3d.ironsourceads;

import com.ironsource.mediationsdk.logger.IronSourceError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in, no class of the real ironSource SDK: the state that the stand-in's classes share (the
 * app key it started with, its settings) and its rule for a load. A load fails while the SDK has
 * not started, and for an instance id that is blank or not a number (ironSource's instance ids are
 * numbers), or for a bid without ad markup; any other load fills.
 */
public final class IronSourceStandIn {
    public static final int NOT_INITIALIZED = 508;
    public static final int NO_FILL = 509;

    static String appKey;
    static final List<AdFormat> legacyAdFormats = new ArrayList<>();
    static final Map<String, String> metaData = new HashMap<>();
    static Boolean consent;

    private IronSourceStandIn() {
    }

    public static boolean isInitialized() {
        return appKey != null;
    }

    public static boolean startedWith(AdFormat legacyAdFormat) {
        return legacyAdFormats.contains(legacyAdFormat);
    }

    /** The error a load gets, or null when it fills. */
    public static IronSourceError loadError(String instanceId, String adMarkup) {
        if (!isInitialized()) {
            return new IronSourceError(NOT_INITIALIZED, "ironSource SDK is not initialized");
        }
        if (instanceId == null || !instanceId.matches("[0-9]+") || adMarkup == null || adMarkup.isBlank()) {
            return new IronSourceError(NO_FILL, "No ads to show for instance '" + instanceId + "'");
        }
        return null;
    }

    public static String newAdId() {
        return UUID.randomUUID().toString();
    }
}
