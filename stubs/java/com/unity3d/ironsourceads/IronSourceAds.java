package com.unity3d.ironsourceads;

import android.content.Context;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Stand-in for the ironSource SDK's entry point (not the real SDK): it starts with any non-blank
 * app key and keeps the consent and metadata it is given.
 */
public final class IronSourceAds {
    private IronSourceAds() {
    }

    public static void init(Context context, InitRequest request, InitListener listener) {
        String appKey = request.getAppKey();
        if (appKey == null || appKey.isBlank()) {
            listener.onInitFailed(new IronSourceError(505, "Invalid app key"));
            return;
        }
        IronSourceStandIn.appKey = appKey;
        IronSourceStandIn.legacyAdFormats.addAll(request.getLegacyAdFormats());
        // Success is reported before init returns; the real SDK answers later, after reaching its
        // service.
        listener.onInitSuccess();
    }

    public static void setMetaData(String key, String value) {
        IronSourceStandIn.metaData.put(key, value);
    }

    public static void setConsent(boolean consent) {
        IronSourceStandIn.consent = consent;
    }
}
