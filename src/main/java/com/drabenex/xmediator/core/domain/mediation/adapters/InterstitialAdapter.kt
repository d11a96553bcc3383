/*
 * Base class for a network's full-screen adapter. Load, show and destroy from Loadable and
 * Showable forward to the abstract onLoad, onShowed and onDestroy. Both listeners start null, and
 * isReady is left for the subclass to implement.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/**
 * A network's full-screen ad. A network adapter implements onLoad, onShowed and onDestroy with
 * its SDK's calls, and reports through loadListener and showListener.
 */
abstract class InterstitialAdapter : Loadable, Showable {
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null

    abstract fun onLoad()

    abstract fun onShowed(activity: Activity)

    abstract fun onDestroy()

    override fun load() = onLoad()

    override fun show(activity: Activity) = onShowed(activity)

    override fun destroy() = onDestroy()
}
