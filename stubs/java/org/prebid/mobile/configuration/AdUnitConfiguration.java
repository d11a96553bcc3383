/*
 * Holds only a rewarded flag and a set of ad formats, both shown by toString.
 */
package org.prebid.mobile.configuration;

import org.prebid.mobile.api.data.AdFormat;

import java.util.EnumSet;

/**
 * Stand-in for the Prebid Mobile SDK (see org.prebid.mobile.PrebidMobile): an ad unit's settings.
 */
public class AdUnitConfiguration {
    private boolean rewarded;
    private final EnumSet<AdFormat> adFormats = EnumSet.noneOf(AdFormat.class);

    public boolean getRewarded() {
        return rewarded;
    }

    public void setRewarded(boolean rewarded) {
        this.rewarded = rewarded;
    }

    public void addAdFormat(AdFormat adFormat) {
        adFormats.add(adFormat);
    }

    @Override
    public String toString() {
        return "AdUnitConfiguration{rewarded=" + rewarded + ", adFormats=" + adFormats + "}";
    }
}
