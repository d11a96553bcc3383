package com.bytedance.sdk.openadsdk.api.interstitial;

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener;

/** Stand-in for the Pangle SDK's shown-interstitial callbacks (not the real SDK). */
public interface PAGInterstitialAdInteractionListener extends PAGAdInteractionListener {
}
