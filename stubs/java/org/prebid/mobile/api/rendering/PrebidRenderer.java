package org.prebid.mobile.api.rendering;

/**
 * Stand-in for the Prebid Mobile SDK (see org.prebid.mobile.PrebidMobile): the SDK's own renderer,
 * which the app registers as a plugin.
 */
public class PrebidRenderer {
}
