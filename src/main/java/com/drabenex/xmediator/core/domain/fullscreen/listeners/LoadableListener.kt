/*
 * The two callbacks that end an adapter's load, one for success and one for failure.
 */
package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * How an adapter reports the end of its load.
 */
interface LoadableListener {
    /**
     * Called with no argument, onLoaded reports an empty AdapterLoadInfo: null ids and no extras.
     */
    fun onLoaded(adapterLoadInfo: AdapterLoadInfo = AdapterLoadInfo())

    fun onFailedToLoad(error: AdapterLoadError)
}
