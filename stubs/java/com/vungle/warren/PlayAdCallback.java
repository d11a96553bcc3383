package com.vungle.warren;

/**
 * Stand-in for the Vungle 6 SDK (see Vungle): the events of a played ad.
 */
public interface PlayAdCallback {
    void onAdStart(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onError(String placementId, Throwable throwable);
}
