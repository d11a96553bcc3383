package com.hyprmx.android.sdk.core;

/**
 * Stand-in for the HyprMX SDK (see HyprMX): the SDK's interface, with its initialization listener.
 */
public interface HyprMXIf {
    interface HyprMXInitializationListener {
        void initializationComplete();

        void initializationFailed();
    }
}
