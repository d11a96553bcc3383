package org.prebid.mobile.rendering.bidding.display;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener;

/**
 * Stand-in for the Prebid Mobile SDK (see org.prebid.mobile.PrebidMobile): renders a bid response
 * as a full-screen ad. A load is ready for display unless the bid has no fill (see BidResponse),
 * which fails with "Server error: 204 no fill". A show of a ready ad is displayed and then closed,
 * as when the user closes it. A destroyed controller fires nothing more.
 */
public class InterstitialController {
    private final InterstitialControllerListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean ready;
    private boolean destroyed;

    /**
     * The activity is ignored here, unlike the SDK's controller, which keeps the context to build
     * the ad's views; this stub also never calls onInterstitialClicked.
     */
    public InterstitialController(Activity activity, InterstitialControllerListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdUnitConfiguration configuration, BidResponse bidResponse) {
        PrebidMobile.debug("InterstitialController", "loadAd " + bidResponse);
        post(() -> {
            if (bidResponse.hasAd()) {
                ready = true;
                listener.onInterstitialReadyForDisplay();
            } else {
                listener.onInterstitialFailedToLoad(new AdException(AdException.SERVER_ERROR, "204 no fill"));
            }
        });
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        post(() -> {
            listener.onInterstitialDisplayed();
            listener.onInterstitialClosed();
        });
    }

    public void destroy() {
        destroyed = true;
    }

    private void post(Runnable event) {
        mainThread.post(() -> {
            if (!destroyed) {
                event.run();
            }
        });
    }
}
