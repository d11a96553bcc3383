package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.ISDemandOnlyBannerListener;

/**
 * Stand-in for the ironSource SDK's demand-only banner view (not the real SDK): an empty view of
 * the banner's size that tells its listener the banner was shown once it is on screen (attached to
 * a window) after a load; a click on it is the ad's click.
 */
public class ISDemandOnlyBannerLayout extends FrameLayout {
    private ISDemandOnlyBannerListener bannerDemandOnlyListener;
    String loadedInstanceId;

    ISDemandOnlyBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setLayoutParams(new LayoutParams((int) (size.getWidth() * density), (int) (size.getHeight() * density)));
        setOnClickListener(view -> {
            if (loadedInstanceId != null && bannerDemandOnlyListener != null) {
                bannerDemandOnlyListener.onBannerAdClicked(loadedInstanceId);
            }
        });
    }

    public ISDemandOnlyBannerListener getBannerDemandOnlyListener() {
        return bannerDemandOnlyListener;
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) {
        bannerDemandOnlyListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loadedInstanceId != null && bannerDemandOnlyListener != null) {
            bannerDemandOnlyListener.onBannerAdShown(loadedInstanceId);
        }
    }
}
