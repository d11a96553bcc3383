/*
 * Holds one tracked event with the session, user, consent, device, app and stats context that goes
 * with it, plus its event-specific payload.
 */
package com.drabenex.xmediator.core.domain.tracking.batch

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.consent.Consent
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.tracking.Device
import com.drabenex.xmediator.core.domain.tracking.EventType
import com.drabenex.xmediator.core.domain.tracking.GlobalStatsReport
import com.drabenex.xmediator.core.domain.tracking.SessionScope

internal data class BatchEvent(
    val id: String,
    val event: EventType,
    val timestamp: Long,
    val sessionId: String,
    val userProperties: UserProperties,
    val consent: Consent,
    val sessionScope: SessionScope?,
    val globalStatsReport: GlobalStatsReport,
    val device: Device,
    val appDetails: AppDetails,
    val payload: BatchPayload
) : Comparable<BatchEvent> {

    /**
     * Ordering uses only the id string, compared lexicographically. Two events with equal ids
     * therefore compare as 0 even when other fields differ, while data-class equality still checks
     * every field.
     */
    override fun compareTo(other: BatchEvent): Int {
        return id.compareTo(other.id)
    }
}
