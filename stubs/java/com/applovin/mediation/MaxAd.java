package com.applovin.mediation;

/**
 * Stand-in for the AppLovin SDK (see com.applovin.sdk.AppLovinSdk): a loaded ad. The stand-in's
 * ads are AppLovin's own demand, one creative per ad unit, each impression paying 0.001 (an eCPM
 * of 1).
 */
public interface MaxAd {
    String getAdUnitId();

    default String getCreativeId() {
        return "creative-" + getAdUnitId();
    }

    default String getNetworkName() {
        return "AppLovin";
    }

    default double getRevenue() {
        return 0.001;
    }

    /** The mediation waterfall that served the ad, described. */
    default String getWaterfall() {
        return getAdUnitId() + ": " + getNetworkName();
    }
}
