package com.swrve.sdk;

/**
 * Stand-in for the Swrve SDK (see SwrveSDK): the SDK instance's interface.
 */
public interface ISwrveBase {
}
