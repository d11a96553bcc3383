/*
 * Rewarded is a thin facade over Fullscreen. Its listener setter puts the same object into the
 * fullscreen's load, show and reward listener slots, and load, show, isReady and destroy pass
 * straight through. The companion checks that the SDK is initialized, then lets DIComponent build
 * the fullscreen.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen

/**
 * A rewarded ad: an interstitial whose listener is also told when the user earned the reward.
 */
public class Rewarded internal constructor(internal val fullscreen: Fullscreen) {

    /**
     * The getter reads only the load slot and casts it, so it gives null when that slot holds
     * something other than a Rewarded.Listener.
     */
    public var listener: Listener?
        get() = fullscreen.loadListener as? Listener
        set(value) {
            // Setting null clears all three slots together.
            fullscreen.loadListener = value
            fullscreen.showListener = value
            fullscreen.rewardListener = value
        }

    /**
     * Whatever Fullscreen reports; there is no state of its own.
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

    public fun destroy() {
        fullscreen.destroy()
    }

    /**
     * A listener to get notified about the Rewarded ad status and its reward.
     */
    public interface Listener : LoadListener, ShowListener, RewardListener

    /**
     * Creation goes through DIComponent, which must be initialized first.
     */
    public companion object {
        /**
         * Builder method to create an instance for this class; [activity] is the one networks load
         * the ad with (without one, the application's).
         */
        @JvmStatic
        @JvmOverloads
        public fun create(
            activity: Activity?,
            placementId: String,
            test: Boolean = false,
            verbose: Boolean = false,
        ): Rewarded {
            // Throws IllegalStateException with this message when called too early.
            check(DIComponent.isInitialized) { "XMediator has not been initialized yet. Make sure to call XMediator.initialize()" }
            // A null activity is replaced by the application.
            return DIComponent.createRewarded(activity ?: DIComponent.application, placementId, test, verbose)
        }
    }
}
