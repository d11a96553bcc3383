package com.swrve.sdk.messaging;

/**
 * Stand-in for the Swrve SDK (see com.swrve.sdk.SwrveSDK): told the action of an in-app message's
 * custom button that the user tapped.
 */
public interface SwrveCustomButtonListener {
    void onAction(String action);
}
