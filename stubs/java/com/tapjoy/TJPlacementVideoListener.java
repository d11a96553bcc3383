package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK (see Tapjoy): events of a placement's video.
 */
public interface TJPlacementVideoListener {
    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String message);

    void onVideoComplete(TJPlacement placement);
}
