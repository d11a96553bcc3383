package com.drabenex.xmediator.core.domain.stats

import android.content.Context
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.room.RoomStatsLocalStore
import com.drabenex.xmediator.core.infrastructure.room.StatsDatabase
import com.drabenex.xmediator.core.infrastructure.room.WaterfallNetwork

/**
 * The stats history kept between sessions.
 */
internal interface StatsLocalStore {
    suspend fun start()
    suspend fun getAdStats(placementId: String): Map<String, Any>?
    suspend fun getLastCpms(placementId: String, count: Int): List<Map<String, Any?>>?
    suspend fun getPreviousSessionCpm(placementId: String): List<Map<String, Any?>>?
    suspend fun getSessionCpm(placementId: String): List<Map<String, Any?>>?
    suspend fun getTotalTimeToShow(adType: AdType): Long?
    suspend fun getElapsedTime(placementId: String): Long?
    suspend fun addWaterfallResult(statsWaterfallResult: StatsWaterfallResult)
    suspend fun addImpressionDetails(statsImpressionDetails: StatsImpressionDetails)

    companion object {
        fun createInstance(context: Context): StatsLocalStore =
            RoomStatsLocalStore(StatsDatabase.getInstance(context).statsDao(), SessionParamsRepositoryDefault)
    }
}

/**
 * Groups the stored waterfall networks by session. For each session the result holds a map with
 * the "first" network of the session and, when the session has more than one entry, the "last" one.
 * Each network entry is a map with "network" and "cpm".
 */
internal fun List<WaterfallNetwork>.getPreviousSessionNetworkMap(): List<Map<String, Any>> {
    // groupBy keeps the list order, both across sessions and within each one, so "first" and
    // "last" follow the stored order.
    return this
        .groupBy { it.sessionCounter }
        .map {
            if (it.value.size > 1) {
                mapOf(
                    "first" to it.value.first().toNetworkMap(),
                    "last" to it.value.last().toNetworkMap()
                )
            } else {
                // A single entry would be both first and last, so only "first" is written.
                mapOf("first" to it.value.first().toNetworkMap())
            }
        }
}

/**
 * One map per entry, in list order, with no grouping by session.
 */
internal fun List<WaterfallNetwork>.getSessionNetworkMap(): List<Map<String, Any>> {
    return this.map { it.toNetworkMap() }
}

private fun WaterfallNetwork.toNetworkMap(): Map<String, Any> {
    return mapOf(
        "network" to this.network,
        "cpm" to this.ecpm
    )
}
