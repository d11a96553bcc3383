/*
 * The listener the ad types use for a load. onPrebiddingFinished comes first, then exactly one of
 * onLoaded or onFailedToLoad.
 */
package com.drabenex.xmediator.core.api.listeners

import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults

/**
 * What a load tells: the bids made on the device before the waterfall request, then the ad loaded
 * or why none was (with the waterfall's result when there was one).
 */
interface LoadListener {
    /**
     * Optional: it defaults to doing nothing.
     */
    fun onPrebiddingFinished(result: PrebiddingResults) = Unit

    fun onLoaded(loadResult: LoadResult)

    fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?)
}
