/*
 * The stored values are never read, so test mode and privacy settings change nothing, unlike the
 * SDK.
 */
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the AdColony SDK's app options (see AdColony): it keeps what the app sets. */
public class AdColonyAppOptions {
    public static final String GDPR = "GDPR";
    public static final String CCPA = "CCPA";
    private boolean testMode;
    private final Map<String, Boolean> frameworkRequired = new HashMap<>();
    private final Map<String, String> consentStrings = new HashMap<>();

    public AdColonyAppOptions setTestModeEnabled(boolean enabled) {
        testMode = enabled;
        return this;
    }

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        frameworkRequired.put(framework, required);
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consent) {
        consentStrings.put(framework, consent);
        return this;
    }
}
