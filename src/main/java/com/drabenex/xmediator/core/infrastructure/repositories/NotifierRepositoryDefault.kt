/*
 * Sends a tracking event and its converted payload to one of two notifier API calls. The waterfall
 * pacing toggle chooses the call each time, and handleRequest reports success or an HttpError.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.tracking.Event
import com.drabenex.xmediator.core.domain.tracking.NotificationPayload
import com.drabenex.xmediator.core.domain.tracking.NotifierRepository
import com.drabenex.xmediator.core.infrastructure.api.NotifierApi
import com.drabenex.xmediator.core.infrastructure.dto.NotificationPayloadDto
import com.drabenex.xmediator.core.infrastructure.dto.eventName
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.handleRequest

internal class NotifierRepositoryDefault(
    private val notifierApi: NotifierApi
) : NotifierRepository {

    override suspend fun notify(event: Event, payload: NotificationPayload): Either<HttpError, Unit> =
        handleRequest {
            // The toggle is read on every call, so toggles saved by a later initialization change
            // the route for later notifications.
            if (XMediatorToggles.isWaterfallPacingEnabled) {
                notifierApi.notifyX3m(event.eventName(), NotificationPayloadDto.from(payload))
            } else {
                notifierApi.notify(event.eventName(), NotificationPayloadDto.from(payload))
            }

            // Any response body is discarded, and success carries only Unit.
            Unit
        }
}
