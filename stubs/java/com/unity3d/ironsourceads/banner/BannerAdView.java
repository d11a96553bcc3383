package com.unity3d.ironsourceads.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.unity3d.ironsourceads.AdInfo;
import com.unity3d.ironsourceads.AdSize;

/**
 * Stand-in for the ironSource SDK's bidding banner view (not the real SDK): an empty view of the
 * banner's size that tells its listener it was shown once it is on screen (attached to a window);
 * a click on it is the ad's click.
 */
public final class BannerAdView extends FrameLayout {
    private final AdInfo adInfo;
    private BannerAdViewListener listener;

    BannerAdView(Context context, AdInfo adInfo, AdSize size) {
        super(context);
        this.adInfo = adInfo;
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new LayoutParams((int) (size.getWidth() * density), (int) (size.getHeight() * density)));
        setOnClickListener(view -> {
            if (listener != null) {
                listener.onBannerAdClicked(this);
            }
        });
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public void setListener(BannerAdViewListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onBannerAdShown(this);
        }
    }
}
