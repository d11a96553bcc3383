package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen

class AppOpen internal constructor(internal val fullscreen: Fullscreen) {

    var listener: Listener?
        get() = fullscreen.loadListener as? Listener
        set(value) {
            // One object serves as both load and show listener. The getter returns null if the
            // stored load listener is not an AppOpen.Listener.
            fullscreen.loadListener = value
            fullscreen.showListener = value
        }

    val isReady: Boolean
        get() = fullscreen.isReady()

    @JvmOverloads
    fun load(customProperties: CustomProperties = CustomProperties()) {
        fullscreen.load(customProperties)
    }

    fun show(activity: Activity) {
        fullscreen.show(activity)
    }

    /**
     * The fullscreen ad of this version takes no ad space, so the ad is shown as without one.
     */
    fun show(activity: Activity, adSpace: String) {
        fullscreen.show(activity)
    }

    fun destroy() {
        fullscreen.destroy()
    }

    /**
     * This version caps no ad space.
     */
    fun isAdSpaceCapped(adSpace: String): Boolean = false

    /**
     * A listener to get notified about the AppOpen ad status.
     *
     */
    interface Listener : LoadListener, ShowListener

    companion object {
        @JvmStatic
        fun create(placementId: String): AppOpen {
            // Throws IllegalStateException if called before XMediator.initialize().
            check(DIComponent.isInitialized) { "XMediator has not been initialized yet. Make sure to call XMediator.initialize()" }

            // Networks load the ad with the application, as no activity is given.
            return DIComponent.createAppOpen(DIComponent.application, placementId)
        }
    }
}
