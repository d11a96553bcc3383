package com.unity3d.ironsourceads;

/** Stand-in for what the ironSource SDK tells of a loaded ad (not the real SDK). */
public final class AdInfo {
    private final String instanceId;
    private final String adId = IronSourceStandIn.newAdId();

    public AdInfo(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getAdId() {
        return adId;
    }

    @Override
    public String toString() {
        return "AdInfo{instanceId=" + instanceId + ", adId=" + adId + "}";
    }
}
