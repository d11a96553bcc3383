/*
 * Records waterfall results and impressions in Room and reads them back as the stats the domain
 * asks for. start must run first: it inserts a Session, whose generated id becomes the counter
 * stamped on later waterfall rows, and it prunes rows older than the longest history kept.
 */
package com.drabenex.xmediator.core.infrastructure.room

import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.stats.StatsImpressionDetails
import com.drabenex.xmediator.core.domain.stats.StatsLocalStore
import com.drabenex.xmediator.core.domain.stats.StatsWaterfallResult
import com.drabenex.xmediator.core.domain.stats.getPreviousSessionNetworkMap
import com.drabenex.xmediator.core.domain.stats.getSessionNetworkMap
import com.drabenex.xmediator.core.domain.stats.toEcpmStatsMap
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import java.util.concurrent.TimeUnit

/**
 * The stats history in Room: each start is a new session; the history stats cover the init
 * answer's `history_hours`, and what is older than its `max_history_hours` is dropped at the start.
 * A placement or ad type with nothing stored gives null, so its keys are left out.
 */
internal class RoomStatsLocalStore(
    private val dao: StatsDao,
    private val sessionParamsRepository: SessionParamsRepository,
) : StatsLocalStore {
    /**
     * Holds the current session's counter and stays 0 until start; it is Volatile so that a
     * counter set by start is seen by calls on other threads.
     */
    @Volatile
    private var sessionCounter = 0L

    /**
     * With 24 hours this is now minus 86,400,000 ms, a cutoff in epoch milliseconds that can be
     * compared with the stored timestamps.
     */
    private fun hoursAgo(hours: Int) = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hours.toLong())

    /**
     * A getter, so the window moves with the clock and with historyHours.
     */
    private val historyStart get() = hoursAgo(sessionParamsRepository.statsParams.historyHours)

    override suspend fun start() {
        sessionCounter = dao.insert(Session(System.currentTimeMillis()))
        val oldest = hoursAgo(sessionParamsRepository.statsParams.maxHistoryHours)
        dao.deleteWaterfallNetworksBefore(oldest)
        dao.deleteImpressionsBefore(oldest)
    }

    override suspend fun getAdStats(placementId: String): Map<String, Any>? =
        dao.getWaterfallNetworksSince(placementId, historyStart).map { it.ecpm }.toEcpmStatsMap(prefix = "hist_")

    override suspend fun getLastCpms(placementId: String, count: Int): List<Map<String, Any?>>? =
        dao.getLastWaterfallNetworks(placementId, count).takeIf { it.isNotEmpty() }?.getSessionNetworkMap()

    /**
     * The previous session is the one whose counter is one lower: after the third start the
     * counter is 3, and this reads session 2's rows.
     */
    override suspend fun getPreviousSessionCpm(placementId: String): List<Map<String, Any?>>? =
        dao.getSessionWaterfallNetworks(placementId, sessionCounter - 1).takeIf { it.isNotEmpty() }?.getPreviousSessionNetworkMap()

    override suspend fun getSessionCpm(placementId: String): List<Map<String, Any?>>? =
        dao.getSessionWaterfallNetworks(placementId, sessionCounter).takeIf { it.isNotEmpty() }?.getSessionNetworkMap()

    override suspend fun getTotalTimeToShow(adType: AdType): Long? = dao.getTotalTimeToShowSince(adType.value, historyStart)

    /**
     * Null when the placement has no impression; otherwise the milliseconds since the newest one,
     * for example 60,000 when it was a minute ago.
     */
    override suspend fun getElapsedTime(placementId: String): Long? =
        dao.getLastImpressionTime(placementId)?.let { System.currentTimeMillis() - it }

    override suspend fun addWaterfallResult(statsWaterfallResult: StatsWaterfallResult) = with(statsWaterfallResult) {
        dao.insert(WaterfallNetwork(sessionCounter, placementId, network, ecpm, System.currentTimeMillis()))
    }

    override suspend fun addImpressionDetails(statsImpressionDetails: StatsImpressionDetails) = with(statsImpressionDetails) {
        dao.insert(Impression(placementId, adType, timeToShow, System.currentTimeMillis()))
    }
}
