/*
 * Lists the banner show events as values that can be queued and replayed, with a failure carrying
 * its error.
 */
package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

internal sealed class ShowAction {
    object Impression : ShowAction()
    data class FailedToShow(val adapterShowError: AdapterShowError) : ShowAction()
    object Showed : ShowAction()
    object Clicked : ShowAction()
    object Dismissed : ShowAction()

}
