package com.applovin.mediation;

/**
 * Stand-in for the AppLovin SDK (see com.applovin.sdk.AppLovinSdk): a loaded ad.
 */
public interface MaxAd {
    String getAdUnitId();
}
