/*
 * Records an app event in two places, in a fixed order within one suspending call. First it always
 * hands the event to the mediation adapter manager. Then, only when the batch toggle is on, it
 * copies the event's name, properties and custom flag into an AppEvent payload. It builds a batch
 * event from that payload and passes it to the batch notifier.
 */
package com.drabenex.xmediator.core.domain.tracking.appevent

import com.drabenex.xmediator.core.api.entities.AppEvent
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterManager
import com.drabenex.xmediator.core.domain.tracking.EventType
import com.drabenex.xmediator.core.domain.tracking.batch.BatchEventFactory
import com.drabenex.xmediator.core.domain.tracking.batch.BatchNotifierService
import com.drabenex.xmediator.core.domain.tracking.batch.BatchPayload
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class DefaultAppEventTracker(
    private val mediationAdapterTrackerService: MediationAdapterManager,
    private val batchEventFactory: BatchEventFactory,
    private val batchNotifierService: BatchNotifierService
) : AppEventTracker {

    override suspend fun track(event: AppEvent) {
        XMediatorLogger.info(Category.appEvent) { "Tracking app event: $event" }
        mediationAdapterTrackerService.trackEvent(event)
        // The adapter call has already run, so switching this toggle off stops only the batch
        // path.
        if (XMediatorToggles.isAppEventTrackerBatchEnabled.not()) return
        val batchPayload = BatchPayload.AppEvent(event.name, event.properties, event.custom)
        val batchEvent = batchEventFactory.create(null, EventType.AppEvent, batchPayload)
        batchNotifierService.notifyBatch(batchEvent)
    }
}
