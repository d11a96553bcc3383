package org.prebid.mobile.rendering.sdk;

import android.content.Context;

import org.prebid.mobile.PrebidMobile;

/**
 * Stand-in for the Prebid Mobile SDK (see org.prebid.mobile.PrebidMobile): starts the SDK and
 * answers at once with its status, SUCCEEDED when the managers were prepared, else FAILED.
 */
public class SdkInitializer {
    public interface Listener {
        void onInitializationComplete(String status);
    }

    public static void initSync(Context context, Listener listener) {
        String status = ManagersResolver.getInstance().isPrepared() ? "SUCCEEDED" : "FAILED";
        PrebidMobile.debug("SdkInitializer", "init " + status);
        listener.onInitializationComplete(status);
    }
}
