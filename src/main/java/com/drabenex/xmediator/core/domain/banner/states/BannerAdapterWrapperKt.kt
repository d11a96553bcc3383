package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener

/**
 * Replays a recorded event as the matching listener callback.
 */
internal fun AdapterShowListener.applyAction(action: ShowAction) {
    when (action) {
        ShowAction.Impression -> onNetworkImpression()
        is ShowAction.FailedToShow -> onFailedToShow(action.adapterShowError)
        ShowAction.Showed -> onShowed()
        ShowAction.Clicked -> onClicked()
        ShowAction.Dismissed -> onDismissed()
    }
}

internal fun <E> MutableList<E>.cloneAndClear(): List<E> {
    // Copy first, or clearing would also empty the list handed back.
    val ret = toMutableList()
    clear()
    return ret
}
