package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for Meta's Audience Network SDK (no ads are fetched from a server). Initialization
 * succeeds through the init listener. A load for a placement id that is empty or begins with
 * "unknown" fails with AdError.NO_FILL; any other placement loads. Listener calls come on the main
 * thread.
 */
public class AudienceNetworkAds {
    static final Handler mainThread = new Handler(Looper.getMainLooper());
    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    /** Loads an ad of placementId: a known placement runs loaded, then tells the listener. */
    static void load(Ad ad, String placementId, AdListener listener, Runnable loaded) {
        mainThread.post(() -> {
            if (placementId == null || placementId.isEmpty() || placementId.startsWith("unknown")) {
                listener.onError(ad, AdError.NO_FILL);
            } else {
                loaded.run();
                listener.onAdLoaded(ad);
            }
        });
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        private final boolean success;
        private final String message;

        InitResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withPlacementIds(List<String> placementIds) {
            return this;
        }

        public InitSettingsBuilder withMediationService(String mediationService) {
            return this;
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            mainThread.post(() -> {
                initialized = true;
                if (listener != null) {
                    listener.onInitialized(new InitResult(true, "Initialized"));
                }
            });
        }
    }
}
