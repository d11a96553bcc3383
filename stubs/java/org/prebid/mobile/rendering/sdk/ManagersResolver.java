package org.prebid.mobile.rendering.sdk;

import android.content.Context;

/**
 * Stand-in for the Prebid Mobile SDK (see org.prebid.mobile.PrebidMobile): the SDK's managers,
 * prepared with the application's context before the SDK starts.
 */
public class ManagersResolver {
    private static final ManagersResolver instance = new ManagersResolver();
    private Context context;

    public static ManagersResolver getInstance() {
        return instance;
    }

    public void prepare(Context context) {
        // Only stores the context, whereas the SDK's prepare builds its managers.
        this.context = context.getApplicationContext();
    }

    boolean isPrepared() {
        return context != null;
    }
}
