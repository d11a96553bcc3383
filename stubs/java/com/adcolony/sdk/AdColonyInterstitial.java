package com.adcolony.sdk;

/**
 * Stand-in for the AdColony SDK's full-screen ad (see AdColony). A show starts no activity: it
 * fires what a full view fires, opened, the reward, closed. An ad that was shown or destroyed is
 * expired.
 */
public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean expired;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean show() {
        if (expired) {
            return false;
        }
        expired = true;
        AdColony.mainThread.post(() -> {
            listener.onOpened(this);
            // Every shown zone is rewarded here, while the SDK rewards only zones set up as
            // rewarded.
            AdColony.reward(zoneId);
            listener.onClosed(this);
        });
        return true;
    }

    public boolean destroy() {
        expired = true;
        return true;
    }
}
