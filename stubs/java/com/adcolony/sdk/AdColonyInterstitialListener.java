/*
 * There is no onExpiring callback, unlike the SDK's listener.
 */
package com.adcolony.sdk;

/** Stand-in for the AdColony SDK's full-screen ad listener (see AdColony). */
public abstract class AdColonyInterstitialListener {
    public abstract void onRequestFilled(AdColonyInterstitial ad);

    public void onRequestNotFilled(AdColonyZone zone) {
    }

    public void onOpened(AdColonyInterstitial ad) {
    }

    public void onClicked(AdColonyInterstitial ad) {
    }

    public void onClosed(AdColonyInterstitial ad) {
    }
}
