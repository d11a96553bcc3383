package com.unity3d.ironsourceads;

/** Stand-in for the ironSource SDK's ad formats (not the real SDK). */
public enum AdFormat {
    BANNER, INTERSTITIAL, REWARDED
}
