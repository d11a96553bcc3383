// Stand-in for Google Play services' advertising-id client (play-services-ads-identifier, which is
// not served on Maven Central). Only the members the SDK calls. There are no Play services on this
// machine, so, like the real client on such a device, it cannot give an id and throws.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    /**
     * Throws IOException on any thread here; the real client also throws IllegalStateException
     * when called on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services are not available on this device");
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
