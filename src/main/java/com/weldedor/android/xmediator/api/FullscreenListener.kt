/*
 * Callbacks for fullscreen ad events, each given the placement id. Loaded, impression and click
 * callbacks default to doing nothing, so implementers only need to handle shown, show failure and
 * dismissal.
 */
package com.weldedor.android.xmediator.api

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError

interface FullscreenListener {
    fun onLoaded(placementId: String, loadResult: LoadResult) = Unit
    fun onShowed(placementId: String)
    fun onImpression(placementId: String, impressionData: ImpressionData) = Unit
    fun onClicked(placementId: String) = Unit
    fun onFailedToShow(placementId: String, showError: ShowError)
    fun onDismissed(placementId: String)
}
