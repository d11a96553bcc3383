package com.hyprmx.android.sdk.placement;

import com.hyprmx.android.sdk.core.HyprMXErrors;

/**
 * Stand-in for the HyprMX SDK (see com.hyprmx.android.sdk.core.HyprMX): events of a placement.
 */
public interface PlacementListener {
    void onAdAvailable(Placement placement);

    void onAdNotAvailable(Placement placement);

    void onAdStarted(Placement placement);

    void onAdDisplayError(Placement placement, HyprMXErrors error);

    void onAdClosed(Placement placement, boolean finished);
}
