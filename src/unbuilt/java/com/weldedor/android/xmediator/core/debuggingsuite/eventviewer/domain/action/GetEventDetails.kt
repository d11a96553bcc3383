/*
 * Exposes one action that passes an event's uuid and lifecycle id straight to the event viewer
 * repository and returns that repository's flow of event lists unchanged.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.repository.EventViewerRepository
import kotlinx.coroutines.flow.Flow

class GetEventDetails(
    private val eventViewerRepository: EventViewerRepository,
) {
    fun execute(
        uuid: String,
        lifecycleId: String,
    ): Flow<List<ViewerEvent>> {
        return eventViewerRepository
            .getEventDetails(uuid, lifecycleId)
    }
}
