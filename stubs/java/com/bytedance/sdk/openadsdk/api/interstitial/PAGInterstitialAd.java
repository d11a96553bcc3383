package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.PangleStandIn;

import java.util.Map;

/**
 * Stand-in for the Pangle SDK's interstitial (not the real SDK): a load answers at once by
 * PangleStandIn's rule; a loaded ad shows once, starting no activity: it tells its listener that
 * it was shown, then dismissed.
 */
public class PAGInterstitialAd {
    private PAGInterstitialAdInteractionListener listener;
    private boolean shown;

    public static void loadAd(String placementId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener listener) {
        if (!PangleStandIn.failed(placementId, listener)) {
            listener.onAdLoaded(new PAGInterstitialAd());
        }
    }

    public Map<String, Object> getMediaExtraInfo() {
        return PangleStandIn.mediaExtraInfo();
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (shown || listener == null) {
            return;
        }
        // The shown and dismissed callbacks come back to back inside show, while the SDK dismisses
        // only when the user closes its full-screen ad.
        shown = true;
        listener.onAdShowed();
        listener.onAdDismissed();
    }
}
