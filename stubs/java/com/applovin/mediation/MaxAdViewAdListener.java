package com.applovin.mediation;

/**
 * Stand-in for the AppLovin SDK (see com.applovin.sdk.AppLovinSdk): events of a banner view.
 */
public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
