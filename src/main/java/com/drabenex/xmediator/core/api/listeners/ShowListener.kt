/*
 * Banner and Rewarded both extend this; Banner's Listener gives defaults for everything but
 * impression and click.
 */
package com.drabenex.xmediator.core.api.listeners

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.ShowError

/**
 * What happens to an ad that is shown: shown, its impression counted, clicked, closed, or why it
 * could not be shown.
 */
interface ShowListener {
    fun onShowed()

    fun onImpression(impressionData: ImpressionData)

    fun onClicked()

    fun onFailedToShow(showError: ShowError)

    fun onDismissed()
}
