/*
 * Hands each app event, as an AppEvent, to a network.
 */
package com.drabenex.xmediator.core.domain.mediation

import com.drabenex.xmediator.core.api.entities.AppEvent

/**
 * A network that is told of the app's events.
 */
interface MediationAdapterEventTracker {
    fun trackEvent(event: AppEvent)
}
