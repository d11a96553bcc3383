package com.facebook.ads;

/**
 * Stand-in for what the Audience Network SDK's full-screen ads share (see AudienceNetworkAds). A show
 * of a loaded ad starts no activity: it fires the events of a full view; the ad is then used up.
 */
abstract class FullscreenAd<L extends AdListener> implements Ad {
    private final String placementId;
    private L listener;
    private boolean loaded;

    FullscreenAd(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public LoadConfigBuilder<L> buildLoadAdConfig() {
        return new LoadConfigBuilder<>();
    }

    public void loadAd(LoadAdConfig<L> config) {
        listener = config.listener;
        AudienceNetworkAds.load(this, placementId, listener, () -> loaded = true);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        AudienceNetworkAds.mainThread.post(() -> watch(listener));
        return true;
    }

    @Override
    public void destroy() {
        loaded = false;
    }

    /** The events of a full view, in order. */
    abstract void watch(L listener);
}
