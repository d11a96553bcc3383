package com.hyprmx.android.sdk.placement;

/**
 * Stand-in for the HyprMX SDK (see com.hyprmx.android.sdk.core.HyprMX): events of a rewarded
 * placement.
 */
public interface RewardedPlacementListener extends PlacementListener {
    void onAdRewarded(Placement placement, String rewardName, int rewardValue);
}
