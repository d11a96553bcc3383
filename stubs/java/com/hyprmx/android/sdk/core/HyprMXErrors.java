package com.hyprmx.android.sdk.core;

/**
 * Stand-in for the HyprMX SDK (see HyprMX): why an ad could not be displayed.
 */
public enum HyprMXErrors {
    NO_FILL
}
