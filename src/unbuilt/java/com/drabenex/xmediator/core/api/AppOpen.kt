package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAd2
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

class AppOpen internal constructor(internal val fullscreen: FullscreenAd2) {

    var listener: Listener?
        get() = fullscreen.listener as? Listener
        set(value) {
            // One object serves as both load and show listener. The getter returns null if the
            // stored load listener is not an AppOpen.Listener.
            fullscreen.listener = value
            fullscreen.showListener = value
        }

    val isReady: Boolean
        get() = fullscreen.isReady

    @JvmOverloads
    fun load(customProperties: CustomProperties = CustomProperties()) {
        fullscreen.load(customProperties)
    }

    fun show(activity: Activity) {
        // A null ad space means the ad is shown without one.
        fullscreen.show(activity, null)
    }

    fun show(activity: Activity, adSpace: String) {
        fullscreen.show(activity, adSpace)
    }

    fun destroy() {
        fullscreen.destroy()
    }

    fun isAdSpaceCapped(adSpace: String): Boolean = fullscreen.isAdSpaceCapped(adSpace)

    /**
     * A listener to get notified about the AppOpen ad status.
     *
     */
    interface Listener : LoadListener, ShowListener

    companion object {
        @JvmStatic
        fun create(placementId: String): AppOpen {
            // Throws IllegalStateException if called before XMediator.initialize().
            check(ServiceLocator.isInitialized()) { "XMediator has not been initialized yet. Make sure to call XMediator.initialize()" }

            // The ad type and cache subtype must both be the AppOpen variants.
            return AppOpen(
                ServiceLocator.createFullscreenAd(
                    AdType.APP_OPEN,
                    AdCacheType.FullscreenAdSubtype.AppOpen,
                    placementId
                )
            )
        }
    }
}
