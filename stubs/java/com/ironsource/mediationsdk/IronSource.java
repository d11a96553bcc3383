package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.unity3d.ironsourceads.AdFormat;
import com.unity3d.ironsourceads.IronSourceStandIn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the ironSource SDK's demand-only calls (not the real SDK): instances load by id,
 * answering at once by IronSourceStandIn's load rule (and failing when the SDK was not started
 * for the ad format), through the one listener set for the format; a loaded instance shows once,
 * starting no activity: opened, then (rewarded) rewarded, then closed.
 */
public final class IronSource {
    private static final Set<String> loadedInterstitials = new HashSet<>();
    private static final Set<String> loadedRewardedVideos = new HashSet<>();
    private static final Map<String, ISDemandOnlyBannerLayout> loadedBanners = new HashMap<>();
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static String mediationType;
    private static boolean adaptersDebug;

    private IronSource() {
    }

    /** A token for the back end's auction once the SDK has started, null before. */
    public static String getISDemandOnlyBiddingData(Context context) {
        // The bidding data here is a fresh random UUID on each call, not the token the real SDK
        // builds for an auction.
        return IronSourceStandIn.isInitialized() ? UUID.randomUUID().toString() : null;
    }

    public static void setMediationType(String type) {
        // The value is stored but nothing here reads it, so unlike the real SDK it changes
        // nothing.
        mediationType = type;
    }

    public static void setAdaptersDebug(boolean enabled) {
        // The flag is stored but nothing here reads it, so no adapter logging is switched on.
        adaptersDebug = enabled;
    }

    private static IronSourceError loadError(AdFormat format, String instanceId) {
        if (IronSourceStandIn.isInitialized() && !IronSourceStandIn.startedWith(format)) {
            return new IronSourceError(IronSourceStandIn.NOT_INITIALIZED, format + " was not started");
        }
        return IronSourceStandIn.loadError(instanceId, "demand-only");
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        // The listener is called before this method returns, and the activity is ignored; the real
        // SDK answers later, after its ad request completes.
        IronSourceError error = loadError(AdFormat.INTERSTITIAL, instanceId);
        if (error != null) {
            interstitialListener.onInterstitialAdLoadFailed(instanceId, error);
        } else {
            loadedInterstitials.add(instanceId);
            interstitialListener.onInterstitialAdReady(instanceId);
        }
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return loadedInterstitials.contains(instanceId);
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        if (!loadedInterstitials.remove(instanceId)) {
            interstitialListener.onInterstitialAdShowFailed(instanceId,
                    new IronSourceError(IronSourceStandIn.NO_FILL, "No ads to show for instance '" + instanceId + "'"));
            return;
        }
        interstitialListener.onInterstitialAdOpened(instanceId);
        interstitialListener.onInterstitialAdClosed(instanceId);
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        IronSourceError error = loadError(AdFormat.REWARDED, instanceId);
        if (error != null) {
            rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, error);
        } else {
            loadedRewardedVideos.add(instanceId);
            rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
        }
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return loadedRewardedVideos.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        if (!loadedRewardedVideos.remove(instanceId)) {
            rewardedVideoListener.onRewardedVideoAdShowFailed(instanceId,
                    new IronSourceError(IronSourceStandIn.NO_FILL, "No ads to show for instance '" + instanceId + "'"));
            return;
        }
        rewardedVideoListener.onRewardedVideoAdOpened(instanceId);
        rewardedVideoListener.onRewardedVideoAdRewarded(instanceId);
        rewardedVideoListener.onRewardedVideoAdClosed(instanceId);
    }

    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        return new ISDemandOnlyBannerLayout(activity, size);
    }

    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId) {
        IronSourceError error = loadError(AdFormat.BANNER, instanceId);
        if (error != null) {
            layout.getBannerDemandOnlyListener().onBannerAdLoadFailed(instanceId, error);
        } else {
            layout.loadedInstanceId = instanceId;
            loadedBanners.put(instanceId, layout);
            layout.getBannerDemandOnlyListener().onBannerAdLoaded(instanceId);
        }
    }

    public static void destroyISDemandOnlyBanner(String instanceId) {
        ISDemandOnlyBannerLayout layout = loadedBanners.remove(instanceId);
        if (layout != null) {
            layout.loadedInstanceId = null;
            layout.removeAllViews();
        }
    }
}
