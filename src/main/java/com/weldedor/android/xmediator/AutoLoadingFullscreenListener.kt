/*
 * These callbacks let a fullscreen wrapper report load and show outcomes to its auto-loading
 * owner.
 */
package com.weldedor.android.xmediator

import com.drabenex.xmediator.core.api.entities.LoadResult

interface AutoLoadingFullscreenListener {
    fun onLoaded(loadResult: LoadResult)
    fun onFailedToLoad()
    fun onDismissed()
    fun onFailedToShow()
}
