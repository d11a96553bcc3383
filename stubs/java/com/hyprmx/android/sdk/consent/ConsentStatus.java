package com.hyprmx.android.sdk.consent;

/**
 * Stand-in for the HyprMX SDK (see com.hyprmx.android.sdk.core.HyprMX): the user's consent.
 */
public enum ConsentStatus {
    CONSENT_GIVEN, CONSENT_DECLINED
}
