/*
 * Adapts the Tapjoy SDK to the plugin's ad-network interface for interstitial and incentivized
 * placements. init reads consent and the SDK key from the parameter bundle and posts the connect
 * call to the UI thread. The cache methods create a TJPlacement per name, store it in a per-kind
 * map and request content once the SDK reports it is connected; the show methods play stored
 * content when ready or report an immediate close. Four inner listener classes turn SDK callbacks
 * into wrapper notifications: availability on ready or failure, close on dismiss. The hasReward
 * field is shared across calls: it is cleared on show, set on video completion and read on
 * dismiss.
 */
package plugin.tpntapjoy;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;

import java.util.HashMap;
import java.util.Hashtable;

import plugin.tpnads.IncentivizedWrapper;
import plugin.tpnads.InterstitialWrapper;
import plugin.tpnads.TPNAdNetwork;
import plugin.tpnads.TPNIncentivizedNetwork;
import plugin.tpnads.TPNInterstitialNetwork;
import plugin.tpnlibrarybase.TPNEnvironmentBase;

public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedNetwork {

    /**
     * Log tag used by every Log and TapjoyLog call in this class.
     */
    public static final String TAG = "TPNTapjoy";

    /**
     * Placements keyed by the name passed to cacheIncentivized; caching the same name again
     * replaces the entry, and hasIncentivizedReady reads only this map.
     */
    private HashMap<String, TJPlacement> incentivizedAds;
    /**
     * Interstitial counterpart of incentivizedAds, filled by cacheInterstitial and read by
     * hasInterstitialReady and showInterstitial.
     */
    private HashMap<String, TJPlacement> interstitialAds;

    /**
     * Each listener is created once in init and shared by every placement of its kind, so a
     * callback can tell placements apart only by the name of its TJPlacement argument.
     */
    private TJPlacementListener interstitialAdListener;
    private TJPlacementVideoListener interstitialAdVideoListener;

    private TJPlacementListener incentivizedAdListener;
    private TJPlacementVideoListener incentivizedAdVideoListener;

    /**
     * Set in addWrappers; the listeners and show methods report every event through these, so
     * addWrappers must have run before any callback arrives.
     */
    private InterstitialWrapper interstitialWrapper;
    private IncentivizedWrapper incentivizedWrapper;

    /**
     * Reward state for the incentivized ad on screen: cleared by showIncentivized and
     * onVideoError, set by onVideoComplete, and passed to notifyClosed in onContentDismiss. One
     * field serves all incentivized placements.
     */
    private boolean hasReward = false;

    /**
     * The connect result arrives asynchronously and the listener only logs it, so the rest of the
     * class learns about readiness only by checking Tapjoy.isConnected() at cache time. The empty
     * Hashtable passes no connect flags.
     */
    private void connectToTapjoy(Activity activity, String sdkKey) {

        Tapjoy.connect(activity, sdkKey, new Hashtable(), new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                Log.d(TAG, "Tapjoy connected successfully");
            }

            @Override
            public void onConnectFailure() {
                Log.d(TAG, "Tapjoy connect failed");
            }
        });

    }


    /**
     * Maps and listeners are built first so that later cache calls find them. Consent is set
     * before the connect request is posted.
     */
    @Override
    protected void init(Bundle parameters) {

        incentivizedAds = new HashMap<>();
        interstitialAds = new HashMap<>();

        interstitialAdListener = new InterstitialAdListener();
        interstitialAdVideoListener = new InterstitialAdVideoListener();

        incentivizedAdListener = new IncentivizedAdListener();
        incentivizedAdVideoListener = new IncentivizedAdVideoListener();

        // A missing key reads as false (Bundle default), so consent is then withheld.
        boolean userConsent = parameters.getBoolean("hasUserConsent");
        Tapjoy.setUserConsent(userConsent ? "1" : "0");
        // The GDPR flag is always set to true, whatever the bundle holds.
        Tapjoy.subjectToGDPR(true);

        final String sdkKey = parameters.getString("sdkKey");

        // This check runs after the consent calls, so a missing key still leaves consent set, but
        // the connect is never posted.
        if (sdkKey == null) {
            throw new RuntimeException("sdkKey must not be null");
        }

        // The connect call is posted to the UI thread, using the Activity held by the shared
        // environment.
        TPNEnvironmentBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectToTapjoy(TPNEnvironmentBase.getActivity().get(), sdkKey);
            }
        });

    }

    /**
     * Registers both wrappers with the base class list and keeps references, which the listeners
     * use for notifications.
     */
    @Override
    protected void addWrappers() {
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(incentivizedWrapper = new IncentivizedWrapper(this));
    }

    /**
     * When the placement was never cached or is not ready, a close is reported at once, so the
     * caller's flow still finishes.
     */
    @Override
    public void showInterstitial(final String placement) {

        if (hasInterstitialReady(placement)) {
            interstitialAds.get(placement).showContent();
        } else {
            interstitialWrapper.notifyClosed(placement);
        }

    }

    /**
     * The placement is stored before content is requested, so hasInterstitialReady finds it right
     * away and returns false until onContentReady. If the SDK is not yet connected, the request is
     * only logged and no availability event is sent; the placement stays not ready until it is
     * cached again.
     */
    @Override
    public void cacheInterstitial(final String placement) {

        Tapjoy.setActivity(TPNEnvironmentBase.getActivity().get());
        final TJPlacement interstitialAd = Tapjoy.getPlacement(placement, interstitialAdListener);

        // Set listener for video playback events, if using videos
        interstitialAd.setVideoListener(interstitialAdVideoListener);

        interstitialAds.put(placement, interstitialAd);

        TPNEnvironmentBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Tapjoy.isConnected()) {
                    // requestContent leads to onRequestSuccess or onRequestFailure on
                    // InterstitialAdListener, then onContentReady when there is fill.
                    interstitialAd.requestContent();
                } else {
                    Log.d(TAG, "Tapjoy SDK must finish connecting before requesting content.");
                }
            }
        });

    }

    /**
     * Returns false for a name that was never cached, and also for a cached name whose content has
     * not loaded.
     */
    @Override
    public boolean hasInterstitialReady(String placement) {
        TJPlacement interstitialAd = interstitialAds.get(placement);
        return interstitialAd != null && interstitialAd.isContentReady();
    }

    /**
     * Same steps as cacheInterstitial, using the incentivized map and listeners.
     */
    @Override
    public void cacheIncentivized(@NonNull final String placement) {

        Tapjoy.setActivity(TPNEnvironmentBase.getActivity().get());
        final TJPlacement incentivizedAd = Tapjoy.getPlacement(placement, incentivizedAdListener);

        // Set listener for video playback events, if using videos
        incentivizedAd.setVideoListener(incentivizedAdVideoListener);

        incentivizedAds.put(placement, incentivizedAd);

        TPNEnvironmentBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Tapjoy.isConnected()) {
                    incentivizedAd.requestContent();
                } else {
                    Log.d(TAG, "Tapjoy SDK must finish connecting before requesting content.");
                }
            }
        });
    }

    /**
     * hasReward is cleared before anything else so that a completion from an earlier ad cannot
     * carry over. With no fill, the close is sent at once with hasReward still false.
     */
    @Override
    public void showIncentivized(@NonNull final String placement) {
        hasReward = false;
        if (hasIncentivizedReady(placement)) {
            incentivizedAds.get(placement).showContent();
        } else {
            // When fill can't be found
            incentivizedWrapper.notifyClosed(placement, hasReward);
        }
    }


    /**
     * Private helper that mirrors hasInterstitialReady for the incentivized map.
     */
    private boolean hasIncentivizedReady(String placement) {
        TJPlacement incentivizedAd = incentivizedAds.get(placement);
        return incentivizedAd != null && incentivizedAd.isContentReady();
    }


    /**
     * Tracks whether the incentivized video played to its end by setting hasReward, which
     * onContentDismiss later reads.
     */
    private class IncentivizedAdVideoListener implements TJPlacementVideoListener {

        @Override
        public void onVideoStart(TJPlacement placement) {
            TapjoyLog.i(TAG, "Incentivized video ad started");
        }

        @Override
        public void onVideoError(TJPlacement placement, final String msg) {
            TapjoyLog.i(TAG, "Incentivized video ad failed -- error: " + msg);
            // Notify that an issue occurred with the ad.
            hasReward = false;
            // A playback error is reported as lost availability. The close comes with the dismiss.
            incentivizedWrapper.notifyAvailabilityChanged(placement.getName(), false);
        }

        @Override
        public void onVideoComplete(TJPlacement placement) {
            TapjoyLog.i(TAG, "Incentivized video ad completed");
            // Notify that an ad finished playing, so you can reward the user.
            hasReward = true;
        }
    }

    /**
     * Turns request results into availability changes and the dismiss into a close carrying the
     * reward flag. Clicks, purchase requests and reward requests are ignored.
     */
    private class IncentivizedAdListener implements TJPlacementListener {

        /**
         * Only logs: availability true waits for onContentReady, and a request with no fill sends
         * no notification.
         */
        @Override
        public void onRequestSuccess(TJPlacement placement) {
            TapjoyLog.i(TAG, "Request succeed");
            // Log when there is no fill
            if (!placement.isContentAvailable()) {
                TapjoyLog.i(TAG, "No content available for placement " + placement.getName());
            }
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            TapjoyLog.i(TAG, "Request failed -- error: " + error.message);
            // Notify that there was an issue with the request
            incentivizedWrapper.notifyAvailabilityChanged(placement.getName(), false);
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            TapjoyLog.i(TAG, "Incentivized Ad is loaded and ready to be displayed");
            // Notify that Ad is ready to be shown
            incentivizedWrapper.notifyAvailabilityChanged(placement.getName(), true);
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            TapjoyLog.i(TAG, "The content of Incentivized ad appeared");
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            TapjoyLog.i(TAG, "The content of Incentivized ad disappeared");
            // The close is sent here, with the reward flag, whether or not the video completed.
            incentivizedWrapper.notifyClosed(placement.getName(), hasReward);
        }

        /**
         * Clicks are not forwarded to the wrapper for this ad kind.
         */
        @Override
        public void onClick(TJPlacement placement) {
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        }

    }

    /**
     * Interstitial video events keep no reward state; only a playback error is forwarded, as lost
     * availability.
     */
    private class InterstitialAdVideoListener implements TJPlacementVideoListener {

        @Override
        public void onVideoStart(TJPlacement placement) {
            TapjoyLog.i(TAG, "Interstitial video ad started");
        }

        @Override
        public void onVideoError(TJPlacement placement, final String msg) {
            TapjoyLog.i(TAG, "Interstitial video ad failed -- error: " + msg);
            // Notify that an issue occurred with the ad.
            interstitialWrapper.notifyAvailabilityChanged(placement.getName(), false);
        }

        @Override
        public void onVideoComplete(TJPlacement placement) {
            TapjoyLog.i(TAG, "Interstitial video ad completed");
        }
    }

    /**
     * Same routing as IncentivizedAdListener, except that the close carries no reward flag.
     */
    private class InterstitialAdListener implements TJPlacementListener {

        @Override
        public void onRequestSuccess(TJPlacement placement) {
            TapjoyLog.i(TAG, "Request succeed");
            // Log when there is no fill
            if (!placement.isContentAvailable()) {
                TapjoyLog.i(TAG, "No content available for placement " + placement.getName());
            }
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            TapjoyLog.i(TAG, "Request failed -- error: " + error.message);
            // Notify that there was an issue with the request
            interstitialWrapper.notifyAvailabilityChanged(placement.getName(), false);
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            TapjoyLog.i(TAG, "Interstitial Ad is loaded and ready to be displayed");
            // Notify that Ad is ready to be shown
            interstitialWrapper.notifyAvailabilityChanged(placement.getName(), true);
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            TapjoyLog.i(TAG, "The content of Interstitial ad appeared");
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            TapjoyLog.i(TAG, "The content of Interstitial ad disappeared");
            // Notify the Ad is hidden.
            interstitialWrapper.notifyClosed(placement.getName());
        }

        @Override
        public void onClick(TJPlacement placement) {
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        }

    }

}
