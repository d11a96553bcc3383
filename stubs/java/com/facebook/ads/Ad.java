package com.facebook.ads;

/** Stand-in for the Audience Network SDK's ad (see AudienceNetworkAds). */
public interface Ad {
    String getPlacementId();

    void destroy();

    /** What a load is told: the listener that it reports to. */
    class LoadAdConfig<L extends AdListener> {
        final L listener;

        LoadAdConfig(L listener) {
            this.listener = listener;
        }
    }

    class LoadConfigBuilder<L extends AdListener> {
        private L listener;

        public LoadConfigBuilder<L> withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig<L> build() {
            return new LoadAdConfig<>(listener);
        }
    }
}
