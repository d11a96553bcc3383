package org.prebid.mobile.api.data;

/**
 * Stand-in for the Prebid Mobile SDK (see org.prebid.mobile.PrebidMobile): an ad unit's format.
 */
public enum AdFormat {
    BANNER
}
