/*
 * The waterfall loads through this contract: it sets loadListener, calls load, asks isReady before
 * a show, and calls destroy to release the ad.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/**
 * An ad that loads once and then reports, through loadListener, whether it can be shown.
 */
interface Loadable {
    var loadListener: LoadableListener?

    fun load()

    fun isReady(): Boolean

    fun destroy()
}
