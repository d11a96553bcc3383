package com.adcolony.sdk;

/** Stand-in for the AdColony SDK's zone (see AdColony). */
public class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }
}
