/*
 * Reports ad lifecycle events (load results, impressions, impression errors, clicks, closes and
 * rewards) to a notifier repository without blocking the caller. Each public on-method picks an
 * event and hands notify a payload builder. notify launches a coroutine on this instance's scope
 * and builds the payload there. It then records impression timing stats when the dynamic stats
 * toggle is on, asks shouldTrack whether to send, and logs the repository's outcome. Each event
 * runs in its own job, so two events may finish in any order.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.stats.StatsImpressionDetails
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.infrastructure.dto.eventName
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * When shouldTrack is false, only matched requests that carry notify params are sent. uuid only
 * tags log lines.
 */
internal class NotifierService(
    private val payloadFactory: NotificationPayloadFactory,
    internal val notifierRepository: NotifierRepository,
    private val statsRepository: StatsRepository,
    private val shouldTrack: Boolean = true,
    internal val uuid: String,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Each notify call launches its job here, and the on-methods discard the returned Job.
     */
    private val scope = CoroutineScope(dispatcher)

    /**
     * This runs before the tracking check, so impression timing is stored even when the event is
     * then not sent. Only Impression and ImpressionError with non-null showDetails are saved. The
     * exhaustive when makes any new Event need an explicit case.
     */
    internal fun addImpressionStats(event: Event, notificationPayload: NotificationPayload) {

        if (!XMediatorToggles.isBudgetDynamicStatsEnabled) return

        when (event) {
            Event.MatchedRequest -> Unit
            Event.UnmatchedRequest -> Unit
            Event.Click -> Unit
            Event.Closed -> Unit
            Event.Impression -> notificationPayload.showDetails?.let { saveImpressionDetails(notificationPayload, it) }
            Event.ImpressionError -> notificationPayload.showDetails?.let { saveImpressionDetails(notificationPayload, it) }
            Event.EarnedReward -> Unit
        }
    }

    /**
     * The suspend payload lambda runs inside the launched coroutine, so payload building happens
     * on the scope's dispatcher rather than the caller's thread.
     */
    private fun notify(event: Event, payload: suspend () -> NotificationPayload): Job {
        return scope.launch {
            val notificationPayload = payload()
            addImpressionStats(event, notificationPayload)

            if (!shouldTrack(event, notificationPayload.loadResult)) {
                XMediatorLogger.info(Category.notifier) { "($uuid) ${event.eventName()} event ignored" }
                return@launch
            }

            val result = notifierRepository.notify(event, notificationPayload)
            // Results that are neither Error nor Success are not logged.
            if (result is Either.Error) {
                XMediatorLogger.error(Category.notifier) { "($uuid) Failed to notify ${event.eventName()} event. Message: ${result.error.message}" }
            } else if (result is Either.Success) {
                XMediatorLogger.info(Category.notifier) { "($uuid) ${event.eventName()} event notified" }
            }
        }
    }

    private fun saveImpressionDetails(
        notificationPayload: NotificationPayload,
        showDetails: ShowDetails
    ) {

        // Only the placement id, type value and timeToShow are kept; close time and show error are
        // dropped.
        statsRepository.addImpressionDetails(
            StatsImpressionDetails(
                notificationPayload.placementId,
                notificationPayload.type.value,
                showDetails.timeToShow
            )
        )
    }

    /**
     * Example: with tracking disabled, a MatchedRequest whose success result has notifyParams
     * returns true. A load result without a success result yields null and returns false, and an
     * UnmatchedRequest returns false.
     */
    internal fun shouldTrack(event: Event, loadResult: InternalLoadResult): Boolean {
        if (this.shouldTrack) {
            return true
        }

        // With tracking disabled, a matched request is still sent when it carries notify params.
        return if (event == Event.MatchedRequest) {
            val successResult = loadResult.successResultOrNull()
            successResult?.information?.notifyParams != null
        } else {
            false
        }
    }

    fun onClick(loadResult: InternalLoadResult, timeToShow: Long) {
        notify(Event.Click) {
            payloadFactory.build(loadResult, ShowDetails(timeToShow))
        }
    }

    fun onClosed(loadResult: InternalLoadResult, timeToShow: Long, timeToClose: Long) {
        // Only this event passes a close time into ShowDetails.
        notify(Event.Closed) {
            payloadFactory.build(loadResult, ShowDetails(timeToShow, timeToClose))
        }
    }

    fun onEarnedReward(loadResult: InternalLoadResult, timeToShow: Long) {
        notify(Event.EarnedReward) {
            payloadFactory.build(loadResult, ShowDetails(timeToShow))
        }
    }

    fun onImpression(loadResult: InternalLoadResult, timeToShow: Long) {
        notify(Event.Impression) {
            payloadFactory.build(loadResult, ShowDetails(timeToShow))
        }
    }

    fun onImpressionError(
        loadResult: InternalLoadResult,
        timeToShow: Long,
        showError: ShowError
    ) {
        // The named showError argument leaves ShowDetails' other optional fields at their
        // defaults.
        notify(Event.ImpressionError) {
            payloadFactory.build(loadResult, ShowDetails(timeToShow, showError = showError))
        }
    }

    fun onLoadResult(loadResult: InternalLoadResult) {
        // No ShowDetails is passed here, and addImpressionStats ignores both request events
        // anyway.
        notify(if (loadResult.isSuccessful) Event.MatchedRequest else Event.UnmatchedRequest) {
            payloadFactory.build(loadResult)
        }
    }
}
