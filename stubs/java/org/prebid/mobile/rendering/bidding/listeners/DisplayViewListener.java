package org.prebid.mobile.rendering.bidding.listeners;

import org.prebid.mobile.api.exceptions.AdException;

/**
 * Stand-in for the Prebid Mobile SDK (see org.prebid.mobile.PrebidMobile): events of a banner view.
 */
public interface DisplayViewListener {
    void onAdLoaded();

    void onAdDisplayed();

    void onAdFailed(AdException exception);

    void onAdClicked();

    void onAdClosed();
}
