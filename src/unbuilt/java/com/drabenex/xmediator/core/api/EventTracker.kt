/*
 * Passes purchase, ad-opportunity and app events to their matching trackers. Each call launches a
 * coroutine on the shared scope, so the caller returns before tracking runs. Every launch uses the
 * same empty exception handler.
 */
package com.drabenex.xmediator.core.api

import com.drabenex.xmediator.core.api.entities.AdOpportunityEvent
import com.drabenex.xmediator.core.api.entities.AppEvent
import com.drabenex.xmediator.core.api.entities.PurchaseEvent
import com.drabenex.xmediator.core.domain.segmentation.purchases.PurchaseEventTracker
import com.drabenex.xmediator.core.domain.tracking.adopportunity.AdOpportunityEventTracker
import com.drabenex.xmediator.core.domain.tracking.appevent.AppEventTracker
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EventTracker(
    private val scope: CoroutineScope,
    private val purchaseEventTracker: PurchaseEventTracker,
    private val adOpportunityEventTracker: AdOpportunityEventTracker,
    private val appEventTracker: AppEventTracker
) {

    /**
     * Its body is empty, so any uncaught exception it receives from a tracking coroutine is
     * dropped with nothing logged.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }

    /**
     * The three track overloads differ only in event type and target tracker; each one returns as
     * soon as its coroutine is launched.
     */
    fun track(purchaseEvent: PurchaseEvent) {
        scope.launch(exceptionHandler) {
            purchaseEventTracker.track(purchaseEvent)
        }
    }

    fun track(adOpportunityEvent: AdOpportunityEvent) {
        scope.launch(exceptionHandler) {
            adOpportunityEventTracker.track(adOpportunityEvent)
        }
    }

    fun track(appEvent: AppEvent) {
        scope.launch(exceptionHandler) {
            appEventTracker.track(appEvent)
        }
    }
}
