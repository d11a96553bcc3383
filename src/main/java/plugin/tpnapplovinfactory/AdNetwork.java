/*
 * Connects AppLovin MAX interstitial and rewarded ads to the Lua wrappers. init starts the SDK
 * asynchronously. Until its completion listener sets inited, cache calls only report the zone as
 * unavailable. Each cache call creates and loads one ad per zone and keeps it in a map. Each show
 * call removes that entry and either shows the ad or reports a close at once. Both listeners turn
 * SDK events into wrapper notifications keyed by ad unit id. A failed load removes the map entry,
 * so a later cache call starts a fresh load.
 */
package plugin.tpnapplovinfactory;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import java.util.HashMap;

import plugin.tpnads.IncentivizedWrapper;
import plugin.tpnads.InterstitialWrapper;
import plugin.tpnads.TPNAdNetwork;
import plugin.tpnads.TPNIncentivizedNetwork;
import plugin.tpnads.TPNInterstitialNetwork;
import plugin.tpnlibrarybase.TPNEnvironmentBase;

public class AdNetwork extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedNetwork {
    private static final String TAG = "TPNAppLovin";

    private AppLovinSdk sdk;

    //Wrappers to handle the corona-host interactions
    private InterstitialWrapper interstitialWrapper;
    /**
     * Both wrappers are assigned in addWrappers, which runs while Lua loads the module and before
     * init, so the listeners and cache calls can use them.
     */
    private IncentivizedWrapper rewardedWrapper;

    /**
     * At most one ad per zone. An entry stays from cache until show or a failed load removes it.
     */
    private HashMap<String, MaxInterstitialAd> interstitialAds = new HashMap<>(); //Interstitials being loaded or already loaded
    private HashMap<String, MaxRewardedAd> rewardedAds = new HashMap<>(); //rewarded Ads being loaded or already loaded
    /**
     * One listener of each kind serves every zone; the ad unit id passed to each callback tells
     * the zones apart.
     */
    private MaxRewardedListener maxRewardedListener = new MaxRewardedListener();
    private MaxInterstitialListener maxInterstitialListener = new MaxInterstitialListener();

    /**
     * Set only from the SDK completion listener, and read by both cache methods.
     */
    private boolean inited = false;

    @Override //parent's
    protected void init(Bundle initParams) {
        final Activity activity = TPNEnvironmentBase.getActivity().get();
        // Bundle.getBoolean returns false when the key is absent, so leaving out hasUserConsent is
        // treated as no consent.
        final boolean hasUserConsent = initParams.getBoolean("hasUserConsent");

        sdk = AppLovinSdk.getInstance( activity );
        sdk.setMediationProvider( "max" );
        // Initialization completes later, so privacy settings are applied and inited is set only
        // once the SDK reports it is ready.
        AppLovinSdk.initializeSdk( activity, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration )
            {
                // Apply privacy settings
                AppLovinPrivacySettings.setHasUserConsent( hasUserConsent, activity );
                // Do-not-sell is the inverse of consent: consent true gives doNotSell false, and
                // no consent gives doNotSell true.
                AppLovinPrivacySettings.setDoNotSell( !hasUserConsent, activity );
                AppLovinPrivacySettings.setIsAgeRestrictedUser( false, activity );
                inited = true;
            }
        } );
    }

    @Override
    public void cacheIncentivized(@NonNull String location) {
        Log.d(TAG, "cacheIncentivized for zoneId " + location);

        if (!inited) {
            Log.d(TAG, "ignoring cacheIncentivized call, sdk did not finish initializing " + location);
            // Reporting unavailability right away gives Lua an availability event even though no
            // load was started.
            rewardedWrapper.notifyAvailabilityChanged(location, false);
            return;
        }

        // Repeated cache calls for a zone are ignored until show or a failed load removes the
        // entry.
        if (rewardedAds.containsKey(location)) {
            Log.d(TAG, "ignoring cacheIncentivized call, already caching for zoneId " + location);
            return;
        }

        MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance( location, TPNEnvironmentBase.getActivity().get() );
        // The listener is attached before loading so the load result reaches it.
        rewardedAd.setListener(maxRewardedListener);

        // The entry is stored before loadAd, so it already exists when a load callback removes it
        // or reports the zone available.
        rewardedAds.put(location, rewardedAd);
        rewardedAd.loadAd();
    }

    @Override
    public void showIncentivized(@NonNull String location) {
        Log.d(TAG, "showIncentivized for zoneId " + location);

        // The entry is removed whatever happens next, so every show attempt needs a new cache
        // call. For example, cache "A" then show "A" before loading ends gives notifyClosed("A",
        // false), and the next cache "A" starts a new load.
        MaxRewardedAd rewardedAd = rewardedAds.remove(location);
        if (rewardedAd != null) {
            if (rewardedAd.isReady()) {
                rewardedAd.showAd();
            } else {
                Log.d(TAG, "Trying to display a not-ready rewarded Ad for zoneId " + location);
                rewardedWrapper.notifyClosed(location, false);
            }
        } else {
            //Notify user didn't finish viewing the Ad
            rewardedWrapper.notifyClosed(location, false);
        }
    }

    @Override
    public void cacheInterstitial(String location) {
        Log.d(TAG, "cacheInterstitial for zoneId " + location);

        if (!inited) {
            Log.d(TAG, "ignoring cacheInterstitial call, sdk did not finish initializing " + location);
            interstitialWrapper.notifyAvailabilityChanged(location, false);
            return;
        }

        // location can be null when Lua gave no argument; HashMap accepts null as a key, so a null
        // zone is tracked like any other.
        if (interstitialAds.containsKey(location)) {
            Log.d(TAG, "ignoring cacheInterstitial call, already caching for zoneId " + location);
            return;
        }

        MaxInterstitialAd interstitialAd = new MaxInterstitialAd(location, TPNEnvironmentBase.getActivity().get());
        interstitialAd.setListener(maxInterstitialListener);

        interstitialAds.put(location, interstitialAd);
        interstitialAd.loadAd();
    }

    @Override
    public void showInterstitial(String location) {
        Log.d(TAG, "showInterstitial for zoneId " + location);

        // As with rewarded ads, the entry is consumed by the show attempt whether or not the ad is
        // ready.
        MaxInterstitialAd interstitialAd = interstitialAds.remove(location);
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd();
        } else {
            // A missing or not-ready ad still produces a closed event, so Lua always gets one
            // close per show call.
            interstitialWrapper.notifyClosed(location);
        }
    }

    @Override
    public boolean hasInterstitialReady(String location) {
        // get rather than remove, so checking readiness does not consume the cached ad.
        MaxInterstitialAd interstitialAd = interstitialAds.get(location);
        return interstitialAd != null && interstitialAd.isReady();
    }

    @Override
    protected void addWrappers() {
        //Initialize Interstitial Wrapper
        wrappers.add( interstitialWrapper = new InterstitialWrapper( this ) );

        //Initialize Rewarded Wrapper
        wrappers.add( rewardedWrapper = new IncentivizedWrapper( this ) );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////////////////////////////////
    private class MaxRewardedListener implements MaxRewardedAdListener {
        /**
         * One flag is shared by all rewarded zones. It is reset on load and when an ad is hidden,
         * set by onUserRewarded, and read when the ad is hidden.
         */
        private boolean shouldGiveReward = false;

        //MaxAdListener
        @Override
        public void onAdLoaded(MaxAd ad) {
            Log.i(TAG, "MaxRewardedListener.onAdLoaded for zoneId " + ad.getAdUnitId());

            rewardedWrapper.notifyAvailabilityChanged(ad.getAdUnitId(), true);
            // Cleared after the availability notice, so a reward earned earlier cannot carry over
            // to this ad.
            shouldGiveReward = false;
        }

        @Override
        public void onAdLoadFailed(String adUnitId, int errorCode) {
            Log.i(TAG, "MaxRewardedListener.onAdLoadFailed for zoneId " + adUnitId + " with code " + errorCode);

            // Removing the entry lets the next cacheIncentivized call for this zone start a new
            // load instead of being ignored.
            rewardedAds.remove(adUnitId);
            rewardedWrapper.notifyAvailabilityChanged(adUnitId, false);
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, int errorCode) {
            Log.i(TAG, "MaxRewardedListener.onAdDisplayFailed for zoneId " + ad.getAdUnitId() + " with code " + errorCode);
            // The map entry was already removed by showIncentivized, so only the close without
            // reward is reported here.
            rewardedWrapper.notifyClosed(ad.getAdUnitId(), false);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            Log.d(TAG, "MaxRewardedListener.onAdDisplayed for zoneId " + ad.getAdUnitId() + " and ad " + ad);
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            Log.d(TAG, "MaxRewardedListener.onAdClicked for zoneId " + ad.getAdUnitId() + " and ad " + ad);
            rewardedWrapper.notifyClicked(ad.getAdUnitId());
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            Log.d(TAG, "MaxRewardedListener.onAdHidden for zoneId " + ad.getAdUnitId() + " and ad " + ad);
            // Reports reward only if onUserRewarded fired since the last load or hide.
            rewardedWrapper.notifyClosed(ad.getAdUnitId(), shouldGiveReward);
            // Cleared after reporting, so the next rewarded close starts from no reward.
            shouldGiveReward = false;
        }

        //MaxRewardedAdListener
        @Override
        public void onRewardedVideoStarted(MaxAd ad) {
            Log.d(TAG, "MaxRewardedListener.onRewardedVideoStarted for zoneId " + ad.getAdUnitId() + " and ad " + ad);
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd ad) {
            Log.d(TAG, "MaxRewardedListener.onRewardedVideoCompleted for zoneId " + ad.getAdUnitId() + " and ad " + ad);
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            Log.d(TAG, "MaxRewardedListener.onUserRewarded for zoneId " + ad.getAdUnitId() + " and ad " + ad);
            // Only sets the flag; the reward reaches Lua when the ad is hidden.
            shouldGiveReward = true;
        }
    }

    private class MaxInterstitialListener implements MaxAdListener {
        @Override
        public void onAdLoaded(MaxAd ad) {
            Log.d(TAG, "InterstitialAdLoadListener.adReceived for zoneId " + ad.getAdUnitId() + " and ad " + ad);
            // Interstitial loads report availability only; the deprecated loaded callback is not
            // used.
            interstitialWrapper.notifyAvailabilityChanged(ad.getAdUnitId(), true);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, int errorCode) {
            Log.d(TAG, "InterstitialAdLoadListener.failedToReceiveAd for zoneId " + adUnitId + " with errorCode " + errorCode);
            // Removing the entry lets a later cacheInterstitial call for this zone load again.
            interstitialAds.remove(adUnitId);
            interstitialWrapper.notifyAvailabilityChanged(adUnitId, false);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            Log.d(TAG, "InterstitialDisplayListener.adDisplayed for zoneId " + ad.getAdUnitId() + " and ad " + ad);
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            Log.d(TAG, "InterstitialDisplayListener.adHidden for zoneId " + ad.getAdUnitId() + " and ad " + ad);
            interstitialWrapper.notifyClosed(ad.getAdUnitId());
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            Log.d(TAG, "InterstitialDisplayListener.adClicked for zoneId " + ad.getAdUnitId() + " and ad " + ad);
            // The interstitial wrapper's click notification takes no zone, so the ad unit id is
            // logged but not passed on.
            interstitialWrapper.notifyClicked();
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, int errorCode) {
            Log.d(TAG, "InterstitialAdLoadListener.onAdDisplayFailed for zoneId " + ad.getAdUnitId() + " with errorCode " + errorCode);
            // A display failure is reported as an ordinary close, the same as when the ad is
            // hidden.
            interstitialWrapper.notifyClosed(ad.getAdUnitId());
        }
    }
}
