package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the InMobi SDK (no ads are fetched from a server; see com.inmobi.ads.InMobiInterstitial
 * for the load rule). init completes through its listener on the main thread: it fails for an empty
 * account id, else it succeeds and the SDK then has a bidding token (none before). It keeps the
 * consent, age flag and log level that the app sets.
 */
public class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";
    public static final String IM_GDPR_CONSENT_GDPR_APPLIES = "gdpr";
    private static final Handler mainThread = new Handler(Looper.getMainLooper());
    private static String token;
    private static JSONObject consent;
    private static boolean ageRestricted;
    private static LogLevel logLevel = LogLevel.ERROR;

    public enum LogLevel {
        NONE, ERROR, DEBUG
    }

    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        mainThread.post(() -> {
            if (accountId == null || accountId.trim().isEmpty()) {
                listener.onInitializationComplete(new Error("Account id is empty"));
                return;
            }
            updateGDPRConsent(consent);
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            listener.onInitializationComplete(null);
        });
    }

    public static String getToken() {
        return token;
    }

    public static void setLogLevel(LogLevel level) {
        // Only stored here, and no log output depends on it, while InMobi logs at the chosen
        // level.
        logLevel = level;
    }

    public static void updateGDPRConsent(JSONObject consent) {
        InMobiSdk.consent = consent;
    }

    public static void setIsAgeRestricted(boolean ageRestricted) {
        InMobiSdk.ageRestricted = ageRestricted;
    }
}
