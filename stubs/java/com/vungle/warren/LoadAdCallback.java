package com.vungle.warren;

/**
 * Stand-in for the Vungle 6 SDK (see Vungle): the outcome of a load.
 */
public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, Throwable throwable);
}
