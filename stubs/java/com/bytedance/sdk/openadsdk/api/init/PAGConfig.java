package com.bytedance.sdk.openadsdk.api.init;

/**
 * Stand-in for the Pangle SDK's start configuration and privacy settings (not the real SDK): it
 * keeps what it is given. The privacy values are 1 (yes), 0 (no) or -1 (unknown).
 */
public final class PAGConfig {
    /**
     * Nothing in this stub reads these values, while the SDK applies them to its ad requests.
     */
    private static int gdprConsent = -1;
    private static int doNotSell = -1;
    private static int childDirected = -1;

    private final String appId;

    private PAGConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public static void setGDPRConsent(int value) {
        gdprConsent = value;
    }

    public static void setDoNotSell(int value) {
        doNotSell = value;
    }

    public static void setChildDirected(int value) {
        childDirected = value;
    }

    public static final class Builder {
        private String appId;
        private boolean debugLog;
        private boolean supportMultiProcess;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            this.debugLog = debugLog;
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            this.supportMultiProcess = supportMultiProcess;
            return this;
        }

        public Builder setGDPRConsent(int value) {
            gdprConsent = value;
            return this;
        }

        public Builder setDoNotSell(int value) {
            doNotSell = value;
            return this;
        }

        public Builder setChildDirected(int value) {
            childDirected = value;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(appId);
        }
    }
}
