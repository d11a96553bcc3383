package com.unity3d.ironsourceads;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ironSource SDK's start request (not the real SDK): the app key and the
 * demand-only ad formats to start.
 */
public final class InitRequest {
    private final String appKey;
    private final List<AdFormat> legacyAdFormats;

    private InitRequest(String appKey, List<AdFormat> legacyAdFormats) {
        this.appKey = appKey;
        this.legacyAdFormats = legacyAdFormats;
    }

    public String getAppKey() {
        return appKey;
    }

    public List<AdFormat> getLegacyAdFormats() {
        return legacyAdFormats;
    }

    public static final class Builder {
        private final String appKey;
        private final List<AdFormat> legacyAdFormats = new ArrayList<>();

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public Builder withLegacyAdFormats(List<AdFormat> adFormats) {
            legacyAdFormats.addAll(adFormats);
            return this;
        }

        public InitRequest build() {
            return new InitRequest(appKey, legacyAdFormats);
        }
    }
}
