package com.unity3d.ironsourceads.rewarded;

/** Stand-in for the ironSource SDK's bidding rewarded ad request (not the real SDK). */
public final class RewardedAdRequest {
    final String instanceId;
    final String adm;

    private RewardedAdRequest(String instanceId, String adm) {
        this.instanceId = instanceId;
        this.adm = adm;
    }

    public static final class Builder {
        private final String instanceId;
        private final String adm;

        public Builder(String instanceId, String adm) {
            this.instanceId = instanceId;
            this.adm = adm;
        }

        public RewardedAdRequest build() {
            return new RewardedAdRequest(instanceId, adm);
        }
    }
}
