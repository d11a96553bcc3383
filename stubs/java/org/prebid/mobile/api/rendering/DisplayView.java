package org.prebid.mobile.api.rendering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.listeners.DisplayViewListener;

/**
 * Stand-in for the Prebid Mobile SDK (see org.prebid.mobile.PrebidMobile): a banner view that
 * renders a bid response. It loads once it is made (on the main thread): loaded, or failed with
 * "Server error: 204 no fill" when the bid has no fill (see BidResponse). A loaded view is
 * displayed when it is first attached to a window; a click on it is the ad's click.
 */
public class DisplayView extends FrameLayout {
    private final DisplayViewListener listener;
    private boolean loaded;
    private boolean displayed;
    private boolean destroyed;

    public DisplayView(Context context, DisplayViewListener listener, AdUnitConfiguration configuration, BidResponse bidResponse) {
        super(context);
        this.listener = listener;
        PrebidMobile.debug("DisplayView", "loadAd " + bidResponse);
        setOnClickListener(view -> {
            if (loaded && !destroyed) {
                listener.onAdClicked();
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (bidResponse.hasAd()) {
                loaded = true;
                listener.onAdLoaded();
                if (isAttachedToWindow()) {
                    display();
                }
            } else {
                listener.onAdFailed(new AdException(AdException.SERVER_ERROR, "204 no fill"));
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        display();
    }

    private void display() {
        if (loaded && !displayed && !destroyed) {
            displayed = true;
            listener.onAdDisplayed();
        }
    }

    public void destroy() {
        destroyed = true;
    }
}
