package com.bytedance.sdk.openadsdk.api;

/** Stand-in for the Pangle SDK's shown-ad callbacks (not the real SDK). */
public interface PAGAdInteractionListener {
    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();
}
