package com.bytedance.sdk.openadsdk.api.banner;

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener;

/** Stand-in for the Pangle SDK's shown-banner callbacks (not the real SDK). */
public interface PAGBannerAdInteractionListener extends PAGAdInteractionListener {
}
