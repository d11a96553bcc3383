package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

/**
 * Stand-in for the Audience Network SDK's banner (see AudienceNetworkAds): a plain coloured view of
 * the size's height. A loaded banner logs its impression when it is first attached to a window; a
 * click on it is the ad's click.
 */
public class AdView extends RelativeLayout implements Ad {
    private final String placementId;
    private AdListener listener;
    private boolean impressionPending;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setMinimumHeight((int) (adSize.height * context.getResources().getDisplayMetrics().density));
        setBackgroundColor(Color.rgb(24, 119, 242));
        setOnClickListener(view -> listener.onAdClicked(this));
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public LoadConfigBuilder<AdListener> buildLoadAdConfig() {
        return new LoadConfigBuilder<>();
    }

    public void loadAd(LoadAdConfig<AdListener> config) {
        listener = config.listener;
        AudienceNetworkAds.load(this, placementId, listener, () -> impressionPending = true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (impressionPending) {
            impressionPending = false;
            listener.onLoggingImpression(this);
        }
    }

    @Override
    public void destroy() {
        // Only stops the pending impression and clicks, while the SDK's destroy releases the
        // loaded ad.
        impressionPending = false;
        setOnClickListener(null);
    }
}
