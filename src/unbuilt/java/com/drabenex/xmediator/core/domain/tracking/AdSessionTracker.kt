/*
 * Records the timeline of one shown ad and turns it into impression, show-error and close reports.
 * The caller sets requestTime before trackLoaded, which derives the load duration and stamps the
 * show clock. trackImpression, trackShowError and trackClosed then read those shared timings,
 * together with the mediation result enriched by the last impression info. Local statistics are
 * updated in coroutines on the events tracker's scope. Remote events go through the notifier.
 */
package com.drabenex.xmediator.core.domain.tracking

import androidx.datastore.preferences.core.edit
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.tracking.adopportunity.LoadedAdObjectTracker
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResultProvider
import com.drabenex.xmediator.core.domain.waterfall.instancecaching.CachedAdInstance
import com.drabenex.xmediator.core.utils.XMediatorToggles
import kotlinx.coroutines.launch
import java.util.UUID

class AdSessionTracker(
    private val adType: AdType,
    private val waterfallResultProvider: WaterfallResultProvider,
    private val notifierService: TrackingNotifier,
    private val timeProvider: TimeProvider,
    private val readinessStats: ReadinessSnapshot?,
    private val adsEventsTracker: AdsEventsTracker,
    private val loadedAdObjectTracker: LoadedAdObjectTracker,
) {
    /**
     * Show clock stamped in trackLoaded; it stays 0 if trackLoaded ran without a requestTime.
     */
    private var startTime: Long = 0
    private var accumulatedTime: Long? = 0
    private var adUnitId: String? = null
    private var loadDuration: Long = 0
    /**
     * Set once, on the first show error, and then reused by later impression and close reports.
     */
    private var timeSinceShow: Long? = null
    private var displayDuration: Long = 0
    private var impressionInfo: AdapterImpressionInfo? = null
    /**
     * Must be assigned before trackLoaded, otherwise no load or show timing is computed.
     */
    var requestTime: Long? = null
    /**
     * Null until trackLoaded runs with a requestTime; while null, trackClosed keeps the previous
     * displayDuration.
     */
    private var showTime: Long? = null

    /**
     * Returns a fresh random request id that tags the batched impression event; the impression
     * info is kept for later show-error and close reports.
     */
    fun trackImpression(adImpressionInfo: AdapterImpressionInfo?): String {
        impressionInfo = adImpressionInfo
        val result = waterfallResultProvider.resultProvider().withImpressionInfo(impressionInfo)
        val currentAdUnitId = adUnitId
        // Without a winning bid, no local statistics are updated, but both notifications still go
        // out.
        result.winningBid()?.let { winningBid ->
            val ecpm = winningBid.ecpm
            val realAdType = result.adType
            // The toggle picks the ad type reported by the mediation result over the one this
            // tracker was built with.
            val trackedAdType = if (XMediatorToggles.trackRealAdTypeEnabled) realAdType else adType
            if (XMediatorToggles.isSegmentationSessionStatsEnabled) {
                adsEventsTracker.scope.launch {
                    adsEventsTracker.sessionStatsTracker.trackImpression(trackedAdType, ecpm)
                }
            }
            // Keep only the first eCPM seen for each real ad type
            adsEventsTracker.scope.launch {
                val firstEcpmTracker = adsEventsTracker.firstEcpmTracker
                // putIfAbsent returns null only when the type had no eCPM yet, so the whole map is
                // persisted only on a first value. If the map itself is null, the null check below
                // skips the write.
                if (firstEcpmTracker.firstEcpmByAdType?.putIfAbsent(realAdType, ecpm) == null) {
                    val firstEcpms = firstEcpmTracker.firstEcpmByAdType
                    if (firstEcpms != null) {
                        firstEcpmTracker.dataStore.edit { preferences ->
                            firstEcpmTracker.savePreferences(preferences, firstEcpms)
                        }
                    }
                }
            }
            adsEventsTracker.scope.launch {
                adsEventsTracker.impressionsTracker.trackImpression(
                    result.networkName,
                    result.instanceName,
                    trackedAdType,
                    ecpm,
                    currentAdUnitId
                )
            }
        }
        // A creative type that is absent or not a String becomes null.
        val creativeType = impressionInfo?.extras?.get("creative_type") as? String

        val adRepositoryReport = readinessStats?.let {
            AdReadinessReport(
                readyChecks = it.readyChecks,
                notReadyChecks = it.notReadyChecks,
                failToShows = it.failToShows,
                timeUntilFirstCheck = it.timeUntilFirstCheck,
                timeUntilLastCheck = it.timeUntilLastCheck
            )
        }

        // For example, with requestTime 1000 and trackLoaded at 1500, timeToShow is 500.
        val showDetails = ShowDetails(
            showDelay = timeSinceShow,
            timeToShow = loadDuration,
            timeToLoad = accumulatedTime,
            creativeType = if (XMediatorToggles.isTrackCreativeTypeEnabled) creativeType else null
        )
        var adInstances: List<CachedAdInstance>? = null
        // Cached instances are collected only when impression events pass the filter, which avoids
        // the lookup otherwise.
        if (notifierService.eventFilter.isEnabled(EventType.Impression)) {
            adInstances = notifierService.instanceCacheTracker.cachedInstances()
        }

        val requestId = UUID.randomUUID().toString()

        // The batched notification carries the request id that is returned, and its payload is
        // built lazily in the lambda.
        notifierService.notify(EventType.Impression, requestId = requestId) {
            notifierService.batchService.trackImpression(
                mediationData = result,
                showDetails = showDetails,
                adRepositoryReport = adRepositoryReport,
                adUnitId = currentAdUnitId,
                cachedAdInstances = adInstances
            )
        }

        notifierService.notify(
            eventType = EventType.Impression,
            mediationResult = result,
            showDetails = showDetails
        )

        return requestId
    }

    fun trackShowError(error: ShowError) {
        // Only the first error sets the delay, measured from startTime.
        if (timeSinceShow == null) {
            timeSinceShow = timeProvider.currentTime() - startTime
        }
        // Reuses the impression info from an earlier trackImpression, or null if none happened.
        val mediationData = waterfallResultProvider.resultProvider().withImpressionInfo(impressionInfo)
        val adRepositoryReport = readinessStats?.let {
            AdReadinessReport(
                readyChecks = it.readyChecks,
                notReadyChecks = it.notReadyChecks,
                failToShows = it.failToShows,
                timeUntilFirstCheck = it.timeUntilFirstCheck,
                timeUntilLastCheck = it.timeUntilLastCheck
            )
        }
        notifierService.notifyShowError(
            mediationData = mediationData,
            timeToLoad = loadDuration,
            error = error,
            adRepositoryReport = adRepositoryReport,
            adUnitId = adUnitId,
            accumulatedTime = accumulatedTime,
            timeSinceShow = timeSinceShow
        )
    }

    fun trackClosed(forced: Boolean?) {
        if (showTime != null) {
            // For example, showTime 1500 and a close at 4500 give displayDuration 3000.
            displayDuration = timeProvider.currentTime() - showTime!!
        }
        val result = waterfallResultProvider.resultProvider().withImpressionInfo(impressionInfo)
        // Copied into a local val so that the launched coroutines capture a fixed value.
        val duration = displayDuration
        val trackedAdType = if (XMediatorToggles.trackRealAdTypeEnabled) result.adType else adType
        if (XMediatorToggles.isSegmentationSessionStatsEnabled) {
            adsEventsTracker.scope.launch {
                adsEventsTracker.sessionStatsTracker.trackClose(trackedAdType, duration)
            }
        }
        adsEventsTracker.scope.launch {
            adsEventsTracker.impressionsTracker.trackClose(result.networkName, duration)
        }

        val showDetails = ShowDetails(
            showDelay = timeSinceShow,
            timeToShow = loadDuration,
            timeToClose = displayDuration,
            timeToLoad = accumulatedTime,
            closeForced = forced
        )
        val currentAdUnitId = adUnitId

        // Closed events carry no request id, unlike impressions.
        notifierService.notify(EventType.Closed, requestId = null) {
            notifierService.batchService.trackClosed(result, showDetails, currentAdUnitId)
        }

        notifierService.notify(
            eventType = EventType.Closed,
            mediationResult = result,
            showDetails = showDetails
        )
    }

    fun trackLoaded(adUnitId: String?) {
        this.adUnitId = adUnitId
        // All three timings are set only when a request time exists. Each one reads the clock
        // separately.
        requestTime?.let { requestTime ->
            loadDuration = timeProvider.currentTime() - requestTime
            showTime = timeProvider.currentTime()
            startTime = timeProvider.currentTime()
        }
    }
}
