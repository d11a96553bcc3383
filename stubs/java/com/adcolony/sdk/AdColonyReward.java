/*
 * Lacks the SDK's success, name and amount getters.
 */
package com.adcolony.sdk;

/** Stand-in for the AdColony SDK's reward (see AdColony): the zone whose ad earned it. */
public class AdColonyReward {
    private final String zoneId;

    AdColonyReward(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }
}
