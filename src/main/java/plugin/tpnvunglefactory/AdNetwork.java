/*
 * Adapts the Vungle SDK to the plugin's interstitial and incentivized interfaces. init stores the
 * placement-id lists from the bundle and starts Vungle on the UI thread, setting consent only
 * after a successful init. Auto-cache callbacks are routed through the shared VungleAutoCacheProxy
 * to each registered instance that lists the placement, and the rewarded list decides which
 * wrapper is told. The cache methods load only once the SDK is initialized and otherwise report
 * unavailability; the show methods play only when canPlayAd is true and report click, close and
 * video start and end from the play callback. setVungleAutoCacheProxyInstance must be called
 * before the auto-cache callback fires.
 */
package plugin.tpnvunglefactory;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import java.util.ArrayList;

import plugin.tpnads.IncentivizedWrapper;
import plugin.tpnads.InterstitialWrapper;
import plugin.tpnads.TPNAdNetwork;
import plugin.tpnads.TPNIncentivizedNetwork;
import plugin.tpnads.TPNInterstitialNetwork;
import plugin.tpnlibrarybase.TPNEnvironmentBase;

public class AdNetwork extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedNetwork {

    /**
     * Ids this instance owns; null when the bundle lacks the key, which the auto-cache loop checks
     * before use.
     */
    private ArrayList<String> placementIds;
    /**
     * Ids from placementIds that are routed to the incentivized wrapper when auto-cached; any
     * other listed id goes to the interstitial wrapper.
     */
    private ArrayList<String> rewardedPlacementIds;
    private VungleAutoCacheProxy vungleProxyInstance;
    /**
     * Public so that the auto-cache loop, running inside another instance's init callback, can
     * notify through this instance's wrappers.
     */
    public InterstitialWrapper interstitialWrapper;
    public IncentivizedWrapper incentivizedWrapper;

    @Override
    protected void init(Bundle parameters) {

        rewardedPlacementIds = parameters.getStringArrayList("incentivizedPlacementIds");
        placementIds = parameters.getStringArrayList("placementIds");

        // Final locals, because the posted Runnable and the init callback capture them.
        final String appId = parameters.getString("appId");
        final boolean userConsent = parameters.getBoolean("hasUserConsent");

        TPNEnvironmentBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Each instance's init calls Vungle.init on the UI thread with the application
                // context.
                Vungle.init(appId, TPNEnvironmentBase.getActivity().getAppContext(), new InitCallback() {

                    @Override
                    public void onSuccess() {
                        Log.d("TPNVungle", "Initialized Vungle");

                        // Consent is updated only in onSuccess, so a failed init leaves it unset;
                        // the same version string is sent for both outcomes.
                        if (userConsent) {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                        } else {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                        }

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.d("TPNVungle", "onError (init): " + throwable.getLocalizedMessage() + "; Throwable: " + throwable.toString());
                    }

                    // Walks every registered instance, not just this one. Example: instance A
                    // lists "p1" in both lists and B lists only "p2"; a callback for "p1" notifies
                    // only A's incentivized wrapper with true. An id that no instance lists is
                    // only logged.
                    @Override
                    public void onAutoCacheAdAvailable(String placementId) {

                        // Called when a vungle placement from this app is cached
                        for (AdNetwork zone : vungleProxyInstance.getInstances()) {
                            if (zone.placementIds != null && zone.placementIds.contains(placementId)) {
                                if (zone.rewardedPlacementIds.contains(placementId)) {
                                    zone.incentivizedWrapper.notifyAvailabilityChanged(placementId, true);
                                } else {
                                    zone.interstitialWrapper.notifyAvailabilityChanged(placementId, true);
                                }
                            }
                        }
                        Log.d("TPNVungle", "Auto cache available: " + placementId);

                    }
                });

            }
        });

    }

    /**
     * Checks only placementIds; rewardedPlacementIds is not consulted.
     */
    public boolean doesPlacementBelongToInstance(String id) {
        return placementIds.contains(id);
    }

    public void setVungleAutoCacheProxyInstance(VungleAutoCacheProxy instance) {
        vungleProxyInstance = instance;
    }

    @Override
    protected void addWrappers() {
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(incentivizedWrapper = new IncentivizedWrapper(this));
    }

    /**
     * When canPlayAd is false, nothing is played and no wrapper notification is sent.
     */
    @Override
    public void showInterstitial(String placementId) {

        if (Vungle.canPlayAd(placementId)) {

            Vungle.playAd(placementId, new AdConfig(), new PlayAdCallback() {

                @Override
                public void onAdStart(String placementId) {
                    // Video start and end are reported to the base class around each play, for
                    // both ad kinds.
                    notifyVideoStarted();
                    Log.d("TPNVungle", "onAdStart");
                }

                @Override
                public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked) {
                    // The click is reported before the close.
                    if (isCTAClicked) {
                        interstitialWrapper.notifyClicked();
                    }
                    // The interstitial close carries no completion flag; completed is only logged.
                    interstitialWrapper.notifyClosed(placementId);
                    notifyVideoEnded();
                    Log.d("TPNVungle", "onAdEnd - completed: " + completed + ", isCTAClicked: " + isCTAClicked);
                }

                @Override
                public void onError(String placementId, Throwable throwable) {
                    Log.d("TPNVungle", "onError (show): " + throwable.getLocalizedMessage() + "; code: " + throwable.toString());
                }

            });

        }

    }

    /**
     * Before the SDK is initialized, unavailability is reported synchronously and nothing retries
     * the load.
     */
    @Override
    public void cacheInterstitial(String placementId) {

        if (Vungle.isInitialized()) {
            Vungle.loadAd(placementId, new LoadAdCallback() {
                @Override
                public void onAdLoad(String placementId) {
                    interstitialWrapper.notifyAvailabilityChanged(placementId, true);
                    Log.d("TPNVungle", "onAdLoad - success");
                }

                @Override
                public void onError(String placementId, Throwable throwable) {
                    interstitialWrapper.notifyAvailabilityChanged(placementId, false);
                    Log.d("TPNVungle", "onError (load): " + throwable.getLocalizedMessage() + "; Throwable: " + throwable.toString());
                }
            });

        } else {

            interstitialWrapper.notifyAvailabilityChanged(placementId, false);

        }

    }

    /**
     * Readiness comes from the SDK alone; this class keeps no per-placement state.
     */
    @Override
    public boolean hasInterstitialReady(String placementId) {
        return Vungle.canPlayAd(placementId);
    }

    /**
     * Same as cacheInterstitial, but the outcome goes to the incentivized wrapper.
     */
    @Override
    public void cacheIncentivized(@NonNull String placementId) {
        if (Vungle.isInitialized()) {
            Vungle.loadAd(placementId, new LoadAdCallback() {
                @Override
                public void onAdLoad(String placementId) {
                    incentivizedWrapper.notifyAvailabilityChanged(placementId, true);
                    Log.d("TPNVungle", "onAdLoad - success");
                }

                @Override
                public void onError(String placementId, Throwable throwable) {
                    incentivizedWrapper.notifyAvailabilityChanged(placementId, false);
                    Log.d("TPNVungle", "onError (load): " + throwable.getLocalizedMessage() + "; Throwable: " + throwable.toString());
                }
            });

        } else {

            incentivizedWrapper.notifyAvailabilityChanged(placementId, false);

        }

    }

    @Override
    public void showIncentivized(@NonNull String placementId) {

        if (Vungle.canPlayAd(placementId)) {

            Vungle.playAd(placementId, new AdConfig(), new PlayAdCallback() {
                @Override
                public void onAdStart(String placementId) {
                    notifyVideoStarted();
                    Log.d("TPNVungle", "onAdStart");
                }

                @Override
                public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked) {
                    if (isCTAClicked) {
                        incentivizedWrapper.notifyClicked(placementId);
                    }
                    // completed serves as the reward flag, so the user is rewarded only when the
                    // SDK reports that the video played to its end.
                    incentivizedWrapper.notifyClosed(placementId, completed);
                    notifyVideoEnded();
                    Log.d("TPNVungle", "onAdEnd - completed: " + completed + ", isCTAClicked: " + isCTAClicked);
                }

                @Override
                public void onError(String placementId, Throwable throwable) {
                    Log.d("TPNVungle", "onError (show): " + throwable.getLocalizedMessage() + "; code: " + throwable.toString());
                }
            });

        }

    }

    /**
     * The lifecycle hooks do nothing for this network.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onCreate() {

    }
}
