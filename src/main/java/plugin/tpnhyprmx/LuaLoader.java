/*
 * Connects the HyprMX SDK to the TPN ad framework as both an interstitial and an incentivized
 * network. init starts the SDK on the UI thread and sets a flag once it completes; until then each
 * cache or show call reports failure straight to its wrapper. Cache and show calls look up the SDK
 * placement by name on the UI thread, attach the listener for that ad type and record placement to
 * name in a per-type map. The two listeners use those maps to turn SDK callbacks back into wrapper
 * availability and close notifications by name. addWrappers must have run before any cache, show
 * or readiness call, since those use the wrapper fields it assigns.
 */
package plugin.tpnhyprmx;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.core.HyprMXIf;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;
import com.hyprmx.android.sdk.placement.RewardedPlacementListener;

import java.util.HashMap;

import plugin.tpnads.IncentivizedWrapper;
import plugin.tpnads.InterstitialWrapper;
import plugin.tpnads.TPNAdNetwork;
import plugin.tpnads.TPNIncentivizedNetwork;
import plugin.tpnads.TPNInterstitialNetwork;
import plugin.tpnlibrarybase.TPNEnvironmentBase;

public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedNetwork {
    final public static String TAG = "Native HyprMX";

    private InterstitialWrapper interstitialWrapper;
    /**
     * Holds the name each interstitial placement was last loaded or shown under; a later request
     * for the same placement overwrites the earlier name.
     */
    final HashMap<Placement, String> dictPlaceInterstitial = new HashMap<>();

    private IncentivizedWrapper incentivizedWrapper;
    /**
     * Same role as dictPlaceInterstitial, for incentivized placements and
     * incentivizedPlacementListener.
     */
    final HashMap<Placement, String> dictPlaceIncentivized = new HashMap<>();

    /**
     * Set only by initializationComplete and never reset, so after a failed initialization every
     * later call takes the not-initialized path.
     */
    private boolean initialized = false;

    @Override
    protected void init(Bundle settings) {
        final String distributorID = settings.getString("appId");
        final String userId = settings.getString("userId");
        // Bundle.getBoolean yields false for a missing key, so settings without hasUserConsent are
        // treated as consent declined below.
        final boolean hasUserConsent = settings.getBoolean("hasUserConsent");

        // Success only flips the flag; failure only logs, leaving cache and show calls rejecting
        // until a successful init.
        final HyprMXIf.HyprMXInitializationListener initializationListener = new HyprMXIf.HyprMXInitializationListener() {
            @Override
            public void initializationComplete() {
                initialized = true;

                Log.d(TAG, "HyprMX initialization OK");
            }

            @Override
            public void initializationFailed() {
                Log.e(TAG, "HyprMX initialization FAILED");
            }
        };

        final ConsentStatus consent = hasUserConsent ? ConsentStatus.CONSENT_GIVEN : ConsentStatus.CONSENT_DECLINED;

        // The SDK call is posted to the UI thread, so init returns before initialization begins
        // and initialized stays false until the listener fires.
        TPNEnvironmentBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HyprMX.INSTANCE.initialize(
                        TPNEnvironmentBase.getActivity().getAppContext(),
                        distributorID,
                        userId,
                        consent,
                        initializationListener
                );
            }
        });
    }

    @Override
    protected void addWrappers() {
        // Each assignment inside add keeps a typed reference for the notify calls while
        // registering the same wrapper in the inherited list.
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(incentivizedWrapper = new IncentivizedWrapper(this));
    }

    @Override
    public void cacheIncentivized(@NonNull final String placementScreen) {
        // A request made before initialization completes is not queued: it is reported unavailable
        // at once and must be repeated later.
        if (!initialized) {
            Log.e(TAG, "Trying to cacheIncentivized but HyprMX is not initialized. Placement name: " + placementScreen);
            incentivizedWrapper.notifyAvailabilityChanged(placementScreen, false);
            return;
        }

        TPNEnvironmentBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Placement placement = HyprMX.INSTANCE.getPlacement(placementScreen);
                if (placement != null) {
                    // Listener and map entry are set before loadAd so the availability callback
                    // can find the name; with no entry it would receive null.
                    placement.setPlacementListener(incentivizedPlacementListener);
                    dictPlaceIncentivized.put(placement, placementScreen);
                    placement.loadAd();
                } else {
                    Log.e(TAG, "Invalid placement for cacheIncentivized. Placement name: " + placementScreen);
                    incentivizedWrapper.notifyAvailabilityChanged(placementScreen, false);
                }
            }
        });
    }

    @Override
    public void showIncentivized(@NonNull final String placementScreen) {
        // Before initialization a show is reported as closed with false, the same second argument
        // onAdClosed passes when an ad did not finish.
        if (!initialized) {
            Log.e(TAG, "Trying to showIncentivized but HyprMX is not initialized. Placement name: " + placementScreen);
            incentivizedWrapper.notifyClosed(placementScreen, false);
            return;
        }

        TPNEnvironmentBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Placement placement = HyprMX.INSTANCE.getPlacement(placementScreen);
                if (placement != null) {
                    // Availability is checked at show time; with no loaded ad the caller gets an
                    // immediate unfinished close instead of a show.
                    if (placement.isAdAvailable()) {
                        // The entry is recorded again because the load's availability callback
                        // removed it; without it onAdStarted and onAdClosed would see a null name.
                        placement.setPlacementListener(incentivizedPlacementListener);
                        dictPlaceIncentivized.put(placement, placementScreen);
                        placement.showAd();
                    } else {
                        Log.e(TAG, "Placement for showIncentivized has no ads. Placement name: " + placementScreen);
                        incentivizedWrapper.notifyClosed(placementScreen, false);
                    }
                } else {
                    Log.e(TAG, "Invalid placement for showIncentivized. Placement name: " + placementScreen);
                    incentivizedWrapper.notifyClosed(placementScreen, false);
                }
            }
        });
    }

    @Override
    public void showInterstitial(final String placementScreen) {
        if (!initialized) {
            Log.e(TAG, "Trying to showInterstitial but HyprMX is not initialized. Placement name: " + placementScreen);
            // Interstitial close carries no finished flag, unlike the incentivized path.
            interstitialWrapper.notifyClosed(placementScreen);
            return;
        }

        // Same lookup, availability check and listener setup as showIncentivized, using the
        // interstitial map and listener.
        TPNEnvironmentBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Placement placement = HyprMX.INSTANCE.getPlacement(placementScreen);
                if (placement != null) {
                    if (placement.isAdAvailable()) {
                        placement.setPlacementListener(interstitialPlacementListener);
                        dictPlaceInterstitial.put(placement, placementScreen);
                        placement.showAd();
                    } else {
                        Log.e(TAG, "Placement for showInterstitial has no ads. Placement name: " + placementScreen);
                        interstitialWrapper.notifyClosed(placementScreen);
                    }
                } else {
                    Log.e(TAG, "Invalid placement for showInterstitial. Placement name: " + placementScreen);
                    interstitialWrapper.notifyClosed(placementScreen);
                }
            }
        });
    }

    @Override
    public void cacheInterstitial(final String placementScreen) {
        if (!initialized) {
            Log.e(TAG, "Trying to cacheInterstitial but HyprMX is not initialized. Placement name: " + placementScreen);
            interstitialWrapper.notifyAvailabilityChanged(placementScreen, false);
            return;
        }

        // Mirrors cacheIncentivized with the interstitial listener, map and wrapper.
        TPNEnvironmentBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Placement placement = HyprMX.INSTANCE.getPlacement(placementScreen);
                if (placement != null) {
                    placement.setPlacementListener(interstitialPlacementListener);
                    dictPlaceInterstitial.put(placement, placementScreen);
                    placement.loadAd();
                } else {
                    Log.e(TAG, "Invalid placement for cacheInterstitial. Placement name: " + placementScreen);
                    interstitialWrapper.notifyAvailabilityChanged(placementScreen, false);
                }
            }
        });
    }

    @Override
    public boolean hasInterstitialReady(String placementScreen) {
        // Besides returning false it pushes an unavailable notification for the name; the other
        // false results below send nothing.
        if (!initialized) {
            Log.e(TAG, "hasInterstitialReady returning false because HyprMX is not initialized. Placement name: " + placementScreen);
            interstitialWrapper.notifyAvailabilityChanged(placementScreen, false);
            return false;
        }

        // Unlike the cache and show methods, this lookup runs on the caller's thread rather than
        // being posted to the UI thread.
        Placement placement = HyprMX.INSTANCE.getPlacement(placementScreen);
        if (placement == null) {
            return false;
        }

        return placement.isAdAvailable();
    }

    /**
     * Each callback but onAdStarted removes the placement's map entry, so the close that follows a
     * start still finds the name.
     */
    PlacementListener interstitialPlacementListener = new PlacementListener() {
        @Override
        public void onAdAvailable(@NonNull final Placement placement) {
            // A placement with no entry yields a null name, which is passed to the wrapper
            // unchanged.
            final String placementScreen = dictPlaceInterstitial.get(placement);
            dictPlaceInterstitial.remove(placement);
            interstitialWrapper.notifyAvailabilityChanged(placementScreen, true);
        }

        @Override
        public void onAdNotAvailable(@NonNull final Placement placement) {
            final String placementScreen = dictPlaceInterstitial.get(placement);
            dictPlaceInterstitial.remove(placement);
            interstitialWrapper.notifyAvailabilityChanged(placementScreen, false);
        }

        @Override
        public void onAdStarted(@NonNull final Placement placement) {
            // Showing uses up the loaded ad, so it is reported unavailable while the entry is kept
            // for onAdClosed.
            final String placementScreen = dictPlaceInterstitial.get(placement);
            interstitialWrapper.notifyAvailabilityChanged(placementScreen, false);
        }

        @Override
        public void onAdDisplayError(@NonNull final Placement placement, @NonNull final HyprMXErrors error) {
            // Removes the entry and reports only unavailability; no close notification is sent
            // from this callback, and a later onAdClosed for the placement would see a null name.
            Log.e(TAG, error.toString());
            final String placementScreen = dictPlaceInterstitial.get(placement);
            dictPlaceInterstitial.remove(placement);
            interstitialWrapper.notifyAvailabilityChanged(placementScreen, false);
        }

        @Override
        public void onAdClosed(@NonNull final Placement placement, final boolean finished) {
            // finished is not used for interstitials; the wrapper is only told the ad closed.
            final String placementScreen = dictPlaceInterstitial.get(placement);
            dictPlaceInterstitial.remove(placement);
            interstitialWrapper.notifyClosed(placementScreen);
        }
    };

    /**
     * Same map bookkeeping as interstitialPlacementListener, applied to dictPlaceIncentivized and
     * incentivizedWrapper.
     */
    RewardedPlacementListener incentivizedPlacementListener = new RewardedPlacementListener() {
        @Override
        public void onAdAvailable(@NonNull final Placement placement) {
            final String placementScreen = dictPlaceIncentivized.get(placement);
            dictPlaceIncentivized.remove(placement);
            incentivizedWrapper.notifyAvailabilityChanged(placementScreen, true);
        }

        @Override
        public void onAdNotAvailable(@NonNull final Placement placement) {
            final String placementScreen = dictPlaceIncentivized.get(placement);
            dictPlaceIncentivized.remove(placement);
            incentivizedWrapper.notifyAvailabilityChanged(placementScreen, false);
        }

        @Override
        public void onAdStarted(@NonNull final Placement placement) {
            final String placementScreen = dictPlaceIncentivized.get(placement);
            // As for interstitials, the entry stays so the close that follows still resolves the
            // name.
            incentivizedWrapper.notifyAvailabilityChanged(placementScreen, false);
        }

        @Override
        public void onAdDisplayError(@NonNull final Placement placement, @NonNull final HyprMXErrors error) {
            Log.e(TAG, error.toString());
            // As on the interstitial side, only unavailability is reported and the entry is
            // dropped before any close arrives.
            final String placementScreen = dictPlaceIncentivized.get(placement);
            dictPlaceIncentivized.remove(placement);
            incentivizedWrapper.notifyAvailabilityChanged(placementScreen, false);
        }

        @Override
        public void onAdClosed(@NonNull final Placement placement, final boolean finished) {
            final String placementScreen = dictPlaceIncentivized.get(placement);
            dictPlaceIncentivized.remove(placement);
            // finished is forwarded as the close's second argument, so a completed view arrives as
            // notifyClosed(name, true) and an early exit as notifyClosed(name, false).
            incentivizedWrapper.notifyClosed(placementScreen, finished);
        }

        @Override
        public void onAdRewarded(@NonNull final Placement placement, @NonNull final String name, final int amount) {
        }
    };
}
