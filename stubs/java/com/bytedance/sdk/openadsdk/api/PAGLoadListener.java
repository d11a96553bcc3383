package com.bytedance.sdk.openadsdk.api;

/** Stand-in for the Pangle SDK's load callbacks (not the real SDK). */
public interface PAGLoadListener<Ad> {
    void onAdLoaded(Ad ad);

    void onError(int code, String message);
}
