package com.bytedance.sdk.openadsdk.api.banner;

/** Stand-in for the Pangle SDK's banner request (not the real SDK): the size asked for. */
public class PAGBannerRequest {
    private final PAGBannerSize adSize;

    public PAGBannerRequest(PAGBannerSize adSize) {
        this.adSize = adSize;
    }

    public PAGBannerSize getAdSize() {
        return adSize;
    }
}
