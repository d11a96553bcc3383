package com.bytedance.sdk.openadsdk.api.reward;

/** Stand-in for the Pangle SDK's rewarded ad request (not the real SDK). */
public class PAGRewardedRequest {
}
