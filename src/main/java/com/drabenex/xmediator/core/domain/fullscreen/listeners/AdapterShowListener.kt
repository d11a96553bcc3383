/*
 * Callbacks an adapter makes while showing an ad. A failure carries its cause as an
 * AdapterShowError.
 */
package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

/**
 * How an adapter reports what happens to an ad it shows. onNetworkImpression is the network's own
 * impression count, for networks that report one apart from the ad being shown.
 */
interface AdapterShowListener {
    fun onShowed()

    fun onClicked()

    fun onDismissed()

    fun onFailedToShow(adapterShowError: AdapterShowError)

    fun onNetworkImpression()
}
