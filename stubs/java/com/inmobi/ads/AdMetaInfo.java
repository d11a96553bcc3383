package com.inmobi.ads;

/** Stand-in for the InMobi SDK's details of a served ad (see InMobiInterstitial); the adapters read none. */
public class AdMetaInfo {
    AdMetaInfo() {
    }
}
