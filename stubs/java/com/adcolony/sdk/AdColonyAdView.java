package com.adcolony.sdk;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdColony SDK's banner view (see AdColony): a plain coloured view of the
 * requested size; a click on it is the ad's click.
 */
public class AdColonyAdView extends FrameLayout {
    AdColonyAdView(Context context, AdColonyAdSize size, AdColonyAdViewListener listener) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
        setBackgroundColor(Color.rgb(255, 140, 0));
        setOnClickListener(view -> listener.onClicked(this));
    }

    /**
     * Only detaches the click handler and returns true, unlike the SDK's teardown.
     */
    public boolean destroy() {
        setOnClickListener(null);
        return true;
    }
}
