package com.facebook.ads;

/** Stand-in for the Audience Network SDK's settings (see AudienceNetworkAds): it keeps the test mode. */
public class AdSettings {
    private static boolean testMode;

    public static void setTestMode(boolean testMode) {
        // Only stored here: nothing reads it.
        AdSettings.testMode = testMode;
    }
}
