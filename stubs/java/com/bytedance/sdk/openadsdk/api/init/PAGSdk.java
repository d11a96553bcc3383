package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;

import com.bytedance.sdk.openadsdk.api.PangleStandIn;

/**
 * Stand-in for the Pangle SDK's entry point (not the real SDK): it starts, at once, with an app id
 * that is a number (Pangle's app ids are numbers) and fails with any other.
 */
public final class PAGSdk {
    private PAGSdk() {
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        String appId = config.getAppId();
        if (appId == null || !appId.matches("[0-9]+")) {
            // Both callbacks run before init returns, while the SDK calls back after starting
            // asynchronously.
            callback.fail(4000, "Invalid app id '" + appId + "'");
            return;
        }
        PangleStandIn.started(context);
        callback.success();
    }

    public static boolean isInitSuccess() {
        return PangleStandIn.isInitialized();
    }
}
