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

/**
 * One instance per Lua "new" call. Every instance runs Vungle.init, and auto-cache notices are
 * fanned out to all instances through the shared proxy.
 */
public class AdNetwork extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedNetwork {

    private ArrayList<String> placementIds;
    private ArrayList<String> rewardedPlacementIds;
    private VungleAutoCacheProxy vungleProxyInstance;
    public InterstitialWrapper interstitialWrapper;
    public IncentivizedWrapper incentivizedWrapper;

    @Override
    protected void init(Bundle parameters) {

        // Both lists are required: the auto-cache callback and doesPlacementBelongToInstance call
        // contains on them, and Bundle returns null for an absent key.
        rewardedPlacementIds = parameters.getStringArrayList("incentivizedPlacementIds");
        placementIds = parameters.getStringArrayList("placementIds");

        final String appId = parameters.getString("appId");
        final boolean userConsent = parameters.getBoolean("hasUserConsent");

        TPNEnvironmentBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Vungle.init(appId, TPNEnvironmentBase.getActivity().getAppContext(), new InitCallback() {

                    @Override
                    public void onSuccess() {
                        Log.d("TPNVungle", "Initialized Vungle");

                        // Consent is applied only after init succeeds. "1.0.0" is passed as the
                        // consent message version.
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

    @Override
    public void showInterstitial(String plc) {

        if (Vungle.canPlayAd(plc)) {

            Vungle.playAd(plc, new AdConfig(), new PlayAdCallback() {

                @Override
                public void onAdStart(String s) {
                    notifyVideoStarted();
                    Log.d("TPNVungle", "onAdStart");
                }

                @Override
                public void onAdEnd(String s, boolean b, boolean b1) {
                    // b1 is the CTA-click flag and b the completion flag, as the log shows. The
                    // click is reported before the close.
                    if (b1) {
                        interstitialWrapper.notifyClicked();
                    }
                    interstitialWrapper.notifyClosed(s);
                    notifyVideoEnded();
                    Log.d("TPNVungle", "onAdEnd - completed: " + b + ", isCTAClicked: " + b1);
                }

                @Override
                public void onError(String s, Throwable throwable) {
                    Log.d("TPNVungle", "onError (show): " + throwable.getLocalizedMessage() + "; code: " + throwable.toString());
                }

            });

        }

    }

    @Override
    public void cacheInterstitial(String plc) {

        // Before init finishes, the load is not queued; the placement is reported unavailable at
        // once.
        if (Vungle.isInitialized()) {
            Vungle.loadAd(plc, new LoadAdCallback() {
                @Override
                public void onAdLoad(String s) {
                    interstitialWrapper.notifyAvailabilityChanged(s, true);
                    Log.d("TPNVungle", "onAdLoad - success");
                }

                @Override
                public void onError(String s, Throwable throwable) {
                    interstitialWrapper.notifyAvailabilityChanged(s, false);
                    Log.d("TPNVungle", "onError (load): " + throwable.getLocalizedMessage() + "; Throwable: " + throwable.toString());
                }
            });

        } else {

            interstitialWrapper.notifyAvailabilityChanged(plc, false);

        }

    }

    @Override
    public boolean hasInterstitialReady(String plc) {
        // Readiness comes only from the SDK; no local state is kept.
        return Vungle.canPlayAd(plc);
    }

    @Override
    public void cacheIncentivized(@NonNull String plc) {
        if (Vungle.isInitialized()) {
            Vungle.loadAd(plc, new LoadAdCallback() {
                @Override
                public void onAdLoad(String s) {
                    incentivizedWrapper.notifyAvailabilityChanged(s, true);
                    Log.d("TPNVungle", "onAdLoad - success");
                }

                @Override
                public void onError(String s, Throwable throwable) {
                    incentivizedWrapper.notifyAvailabilityChanged(s, false);
                    Log.d("TPNVungle", "onError (load): " + throwable.getLocalizedMessage() + "; Throwable: " + throwable.toString());
                }
            });

        } else {

            incentivizedWrapper.notifyAvailabilityChanged(plc, false);

        }

    }

    @Override
    public void showIncentivized(@NonNull String plc) {

        if (Vungle.canPlayAd(plc)) {

            Vungle.playAd(plc, new AdConfig(), new PlayAdCallback() {
                @Override
                public void onAdStart(String s) {
                    notifyVideoStarted();
                    Log.d("TPNVungle", "onAdStart");
                }

                @Override
                public void onAdEnd(String s, boolean b, boolean b1) {
                    if (b1) {
                        incentivizedWrapper.notifyClicked(s);
                    }
                    // Completion is passed as the reward flag, so a skipped video closes without
                    // reward.
                    incentivizedWrapper.notifyClosed(s, b);
                    notifyVideoEnded();
                    Log.d("TPNVungle", "onAdEnd - completed: " + b + ", isCTAClicked: " + b1);
                }

                @Override
                public void onError(String s, Throwable throwable) {
                    Log.d("TPNVungle", "onError (show): " + throwable.getLocalizedMessage() + "; code: " + throwable.toString());
                }
            });

        }

    }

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
