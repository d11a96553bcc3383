package com.bytedance.sdk.openadsdk.api.banner;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.api.PangleStandIn;

import java.util.Map;

/**
 * Stand-in for the Pangle SDK's banner (not the real SDK): a load answers at once by
 * PangleStandIn's rule, with an empty view of the size asked for that tells the listener the
 * banner was shown once it is on screen (attached to a window); a click on it is the ad's click.
 */
public class PAGBannerAd {
    private final PAGBannerSize size;
    private PAGBannerAdInteractionListener listener;
    private View bannerView;

    private PAGBannerAd(PAGBannerSize size) {
        this.size = size;
    }

    public static void loadAd(String placementId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        // The listener is called before loadAd returns, while the SDK answers only after its
        // network request.
        if (!PangleStandIn.failed(placementId, listener)) {
            listener.onAdLoaded(new PAGBannerAd(request.getAdSize()));
        }
    }

    public Map<String, Object> getMediaExtraInfo() {
        return PangleStandIn.mediaExtraInfo();
    }

    public void setAdInteractionListener(PAGBannerAdInteractionListener listener) {
        this.listener = listener;
    }

    /** The view is made on the first call, with the app's context that the SDK started with. */
    public View getBannerView() {
        if (bannerView == null) {
            bannerView = new BannerView(PangleStandIn.context());
        }
        return bannerView;
    }

    /**
     * Only drops the listener, while the SDK's destroy releases the banner's view and resources.
     */
    public void destroy() {
        listener = null;
    }

    private final class BannerView extends FrameLayout {
        BannerView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            setLayoutParams(new LayoutParams((int) (size.getWidth() * density), (int) (size.getHeight() * density)));
            setOnClickListener(view -> {
                if (listener != null) {
                    listener.onAdClicked();
                }
            });
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (listener != null) {
                listener.onAdShowed();
            }
        }
    }
}
