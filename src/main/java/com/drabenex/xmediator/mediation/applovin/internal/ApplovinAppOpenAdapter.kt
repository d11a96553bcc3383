/*
 * Adapts an AppOpenAdapterCore to the AppOpenAdapter and ShowableFromAdSpace contracts by
 * forwarding readiness, loading and both show paths to it. The listener properties keep no state
 * of their own: reads and writes go straight to the core, so the listeners set here are the ones
 * the core uses.
 */
package com.drabenex.xmediator.mediation.applovin.internal

import android.app.Activity
import com.drabenex.xmediator.core.domain.appopen.AppOpenAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace

internal class ApplovinAppOpenAdapter(
    private val appOpen: AppOpenAdapterCore,
) :
    AppOpenAdapter(),
    ShowableFromAdSpace {
    override var showListener: AdapterShowListener?
        get() = appOpen.showListener
        set(value) {
            appOpen.showListener = value
        }

    override var loadListener: LoadableListener?
        get() = appOpen.loadListener
        set(value) {
            appOpen.loadListener = value
        }

    override fun isReady(): Boolean = appOpen.isReady

    /**
     * Clears the core's load listener and loaded ad but leaves its show listener set.
     */
    override fun onDestroy() {
        appOpen.run {
            loadListener = null
            loadedAd = null
        }
    }

    override fun onLoad() {
        // Only failures are routed here, and they go to whatever load listener the core holds when
        // the failure arrives.
        appOpen.load { error -> loadListener?.onFailedToLoad(error) }
    }

    override fun onShowed(activity: Activity) {
        appOpen.show(activity)
    }

    override fun onShowed(
        activity: Activity,
        adSpace: String,
    ) {
        appOpen.onShowed(activity, adSpace)
    }
}
