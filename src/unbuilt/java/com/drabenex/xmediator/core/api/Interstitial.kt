package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.ExpirationListener
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAd2
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

public class Interstitial internal constructor(internal val fullscreen: FullscreenAd2) {

    /**
     * Forwarded to the fullscreen ad and not exposed publicly. It stays unset unless assigned
     * internally.
     */
    internal var expirationListener: ExpirationListener?
        get() = fullscreen.expirationListener
        set(value) {
            fullscreen.expirationListener = value
        }

    public var listener: Listener?
        get() = fullscreen.listener as? Listener
        set(value) {
            // One object serves as both load and show listener. The getter returns null if the
            // stored load listener is not an Interstitial.Listener.
            fullscreen.listener = value
            fullscreen.showListener = value
        }

    /**
     * Read from the fullscreen ad on every access and never cached here.
     */
    public val isReady: Boolean
        get() = fullscreen.isReady

    @JvmOverloads
    public fun load(customProperties: CustomProperties = CustomProperties()) {
        fullscreen.load(customProperties)
    }

    public fun show(activity: Activity) {
        // A null ad space means the ad is shown without one.
        fullscreen.show(activity, null)
    }

    public fun show(activity: Activity, adSpace: String) {
        fullscreen.show(activity, adSpace)
    }

    /**
     * Delegates teardown to the fullscreen ad. This wrapper keeps no other state to release.
     */
    public fun destroy() {
        fullscreen.destroy()
    }

    public fun isAdSpaceCapped(adSpace: String): Boolean = fullscreen.isAdSpaceCapped(adSpace)

    /**
     * A listener to get notified about the Interstitial ad status.
     */
    public interface Listener : LoadListener, ShowListener

    public companion object {
        /**
         * Builder method to create an instance for this class.
         *
         * @param placementId placement id to be associated while requesting Ads.
         * This value is required to create this object.
         * [activity], [test] and [verbose] are ignored.
         */
        @JvmStatic
        @JvmOverloads
        public fun create(
            activity: Activity,
            placementId: String,
            test: Boolean = false,
            verbose: Boolean = false,
        ): Interstitial = create(placementId)

        /**
         * Builder method to create an instance for this class.
         *
         * @param placementId placement id to be associated while requesting Ads.
         * This value is required to create this object.
         */
        @JvmStatic
        public fun create(placementId: String): Interstitial {
            // Throws IllegalStateException if called before XMediator.initialize().
            check(ServiceLocator.isInitialized()) { "XMediator has not been initialized yet. Make sure to call XMediator.initialize()" }

            // The ad type and cache subtype must both be the Interstitial variants.
            return Interstitial(
                ServiceLocator.createFullscreenAd(
                    AdType.INTERSTITIAL,
                    AdCacheType.FullscreenAdSubtype.Interstitial,
                    placementId
                )
            )
        }
    }
}
