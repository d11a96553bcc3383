package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for the AppLovin SDK (see AppLovinSdk): the privacy flags the app sets.
 */
public class AppLovinPrivacySettings {
    /**
     * These values are only stored: this stub has no getters and nothing reads them.
     */
    private static boolean hasUserConsent;
    private static boolean doNotSell;
    private static boolean isAgeRestrictedUser;

    public static void setHasUserConsent(boolean value, Context context) {
        hasUserConsent = value;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    public static void setIsAgeRestrictedUser(boolean value, Context context) {
        isAgeRestrictedUser = value;
    }
}
