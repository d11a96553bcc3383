package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen

public class Interstitial internal constructor(internal val fullscreen: Fullscreen) {

    public var listener: Listener?
        get() = fullscreen.loadListener as? Listener
        set(value) {
            // One object serves as both load and show listener. The getter returns null if the
            // stored load listener is not an Interstitial.Listener.
            fullscreen.loadListener = value
            fullscreen.showListener = value
        }

    /**
     * Read from the fullscreen ad on every access and never cached here.
     */
    public val isReady: Boolean
        get() = fullscreen.isReady()

    @JvmOverloads
    public fun load(customProperties: CustomProperties = CustomProperties()) {
        fullscreen.load(customProperties)
    }

    public fun show(activity: Activity) {
        fullscreen.show(activity)
    }

    /**
     * The fullscreen ad of this version takes no ad space, so the ad is shown as without one.
     */
    public fun show(activity: Activity, adSpace: String) {
        fullscreen.show(activity)
    }

    /**
     * Delegates teardown to the fullscreen ad. This wrapper keeps no other state to release.
     */
    public fun destroy() {
        fullscreen.destroy()
    }

    /**
     * This version caps no ad space.
     */
    public fun isAdSpaceCapped(adSpace: String): Boolean = false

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
         * [activity] is the one networks load the ad with; without one, the application's.
         */
        @JvmStatic
        @JvmOverloads
        public fun create(
            activity: Activity?,
            placementId: String,
            test: Boolean = false,
            verbose: Boolean = false,
        ): Interstitial {
            check(DIComponent.isInitialized) { "XMediator has not been initialized yet. Make sure to call XMediator.initialize()" }
            return DIComponent.createInterstitial(activity ?: DIComponent.application, placementId, test, verbose)
        }

        /**
         * Builder method to create an instance for this class.
         *
         * @param placementId placement id to be associated while requesting Ads.
         * This value is required to create this object.
         */
        @JvmStatic
        public fun create(placementId: String): Interstitial {
            // Throws IllegalStateException if called before XMediator.initialize().
            return create(null, placementId)
        }
    }
}
