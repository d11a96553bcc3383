package com.bytedance.sdk.openadsdk.api.interstitial;

/** Stand-in for the Pangle SDK's interstitial request (not the real SDK). */
public class PAGInterstitialRequest {
}
