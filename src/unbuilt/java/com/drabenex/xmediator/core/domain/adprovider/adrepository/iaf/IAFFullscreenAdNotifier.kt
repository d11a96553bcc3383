/*
 * Records one fullscreen ad show and reports its impression, error, click and close events through
 * TrackingNotifier. notifyShow stores the ad space and the start times; notifyShowed or
 * notifyImpressionError then sets the first-show latency once. notifyImpression stores the
 * impression info, and later error, click and close events reuse that info, the ad space and the
 * latency. Each impression, click and close is sent twice: once through send with a tracking event
 * object, and once through sendFullscreen with the matching ShowDetails.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository.iaf

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.tracking.ClickTrackingEvent
import com.drabenex.xmediator.core.domain.tracking.ClosedTrackingEvent
import com.drabenex.xmediator.core.domain.tracking.EventType
import com.drabenex.xmediator.core.domain.tracking.SendLoadedAdEvent
import com.drabenex.xmediator.core.domain.tracking.TrackingNotifier
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdResult
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.util.UUID

/**
 * Fullscreen IAF notifier.
 */
internal class IAFFullscreenAdNotifier(
    private val loadResult: AdResult,
    private val notifierService: TrackingNotifier,
    private val timeProvider: TimeProvider,
) {

    companion object {
        fun impressionMessage(impressionInfo: AdapterImpressionInfo?): String {
            return "#notifyImpression impressionInfo=$impressionInfo"
        }

        fun impressionErrorMessage(showError: ShowError): String {
            return "#notifyImpressionError $showError"
        }

        fun showMessage(adUnitId: String?): String {
            return "#onShow adSpace=$adUnitId"
        }

        fun showedMessage(): String {
            return "#notifyShowed"
        }

        fun clickMessage(): String {
            return "#notifyClick"
        }

        fun closeMessage(): String {
            return "#notifyClose"
        }
    }

    /**
     * Stays null until notifyShow runs; in that case notifyClosed leaves elapsedMillis unchanged,
     * so the close reports 0.
     */
    private var showStartTime: Long? = null
    private var elapsedMillis: Long = 0L
    private var adSpace: String? = null
    private var impressionInfo: AdapterImpressionInfo? = null
    /**
     * Written at most once, by whichever of notifyShowed or notifyImpressionError runs first;
     * impressions and clicks sent before that carry null.
     */
    private var firstShowLatency: Long? = null
    /**
     * Stays 0 until notifyShow runs, so a latency measured without a prior show equals the raw
     * current clock value.
     */
    private var showTimeMillis: Long = 0L

    /**
     * Stores impressionInfo for later events and returns a fresh random UUID, which is also used
     * as the id of the sent impression event.
     */
    fun notifyImpression(impressionInfo: AdapterImpressionInfo?): String {
        TraceLogger.trace("IAFFullscreenAdNotifier") { impressionMessage(impressionInfo) }
        this.impressionInfo = impressionInfo
        val loadResultWrapper = loadResult.withImpression(impressionInfo)
        // Only a String value under that key counts; any other type or a missing key yields null.
        val creativeType = impressionInfo?.extras?.get("creative_type") as? String
        // Event history is only attached when the filter accepts impression events
        val eventHistory = if (notifierService.eventFilter.isEnabled(EventType.Impression)) {
            notifierService.eventHistory.snapshot()
        } else {
            null
        }
        // The creative type is sent only when the toggle is on; otherwise both events omit it.
        val trackedCreativeType = if (XMediatorToggles.isTrackCreativeTypeEnabled) creativeType else null
        val impressionId = UUID.randomUUID().toString()

        notifierService.send(
            EventType.Impression,
            impressionId,
            event = SendLoadedAdEvent(
                notifierService,
                loadResultWrapper,
                ShowDetails(firstShowLatency, 0L, additionalDelay = 0L, creativeType = trackedCreativeType),
                null,
                adSpace,
                eventHistory,
                null
            )
        )
        notifierService.sendFullscreen(
            EventType.Impression,
            loadResultWrapper,
            ShowDetails(firstShowLatency, 0L, additionalDelay = 0L, creativeType = trackedCreativeType)
        )
        return impressionId
    }

    fun notifyImpressionError(showError: ShowError) {
        TraceLogger.trace("IAFFullscreenAdNotifier") { impressionErrorMessage(showError) }
        // For example, a show at 1000 and an error at 1250 give a latency of 250, and a later
        // notifyShowed keeps 250.
        if (firstShowLatency == null) {
            firstShowLatency = timeProvider.nowMillis() - showTimeMillis
        }
        notifierService.sendError(
            loadResult.withImpression(impressionInfo),
            0L,
            showError,
            null,
            adSpace,
            0L,
            firstShowLatency,
        )
    }

    fun notifyShow(adSpace: String?) {
        TraceLogger.trace("IAFFullscreenAdNotifier") { showMessage(adSpace) }
        this.adSpace = adSpace
        // The clock is read twice, and the two values may differ slightly: showStartTime feeds the
        // close duration, while showTimeMillis feeds the latency.
        this.showStartTime = timeProvider.nowMillis()
        showTimeMillis = timeProvider.nowMillis()
    }

    fun notifyShowed() {
        TraceLogger.trace("IAFFullscreenAdNotifier") { showedMessage() }
        if (firstShowLatency == null) {
            firstShowLatency = timeProvider.nowMillis() - showTimeMillis
        }
    }

    /**
     * Click events carry no event id and no creative type, only the stored latency, ad space and
     * impression info.
     */
    fun notifyClick() {
        TraceLogger.trace("IAFFullscreenAdNotifier") { clickMessage() }
        val loadResultWrapper = loadResult.withImpression(impressionInfo)
        notifierService.send(
            EventType.Click,
            null,
            event = ClickTrackingEvent(
                notifierService,
                loadResultWrapper,
                ShowDetails(firstShowLatency, 0L, additionalDelay = 0L),
                adSpace,
                null,
            )
        )
        notifierService.sendFullscreen(
            EventType.Click,
            loadResultWrapper,
            ShowDetails(firstShowLatency, 0L, additionalDelay = 0L),
        )
    }

    fun notifyClosed(closeForced: Boolean?) {
        TraceLogger.trace("IAFFullscreenAdNotifier") { closeMessage() }
        // For example, a start at 1000 and a close at 31000 give elapsedMillis 30000; both close
        // events then report it together with closeForced, passed as given, including null.
        showStartTime?.let { elapsedMillis = timeProvider.nowMillis() - it }
        val loadResultWrapper = loadResult.withImpression(impressionInfo)
        notifierService.send(
            EventType.Closed,
            null,
            event = ClosedTrackingEvent(
                notifierService,
                loadResultWrapper,
                ShowDetails(firstShowLatency, 0L, elapsedMillis, additionalDelay = 0L, closeForced = closeForced),
                adSpace,
                null,
            )
        )
        notifierService.sendFullscreen(
            EventType.Closed,
            loadResultWrapper,
            ShowDetails(firstShowLatency, 0L, elapsedMillis, additionalDelay = 0L, closeForced = closeForced),
        )
    }
}
