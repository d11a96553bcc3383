package com.drabenex.xmediator.core.domain.stats

import android.content.Context
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

/**
 * The session's stats that requests carry: initialized networks, latencies and ecpms.
 */
internal interface StatsRepository {
    fun addInitializedNetwork(name: String, rtt: Long)
    fun addRequestRoundTripLatency(latency: Long)
    suspend fun getAdStats(placementId: String, adType: AdType): Map<String, Any>
    fun getInitNetworkLatency(): Long
    fun getNetworks(): List<String>
    fun getNetworksDetailed(): Map<String, Long>
    fun getRequestNetworkLatency(): Long
    fun incrementRequestCount(placementId: String)
    fun addWaterfallResult(statsWaterfallResult: StatsWaterfallResult)
    fun addImpressionDetails(statsImpressionDetails: StatsImpressionDetails)
    fun initLocalStore()
}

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
        /**
         * No persistent store is built yet (the stats history comes with the stats job), so the
         * repository keeps only the current session's stats.
         */
        fun createInstance(@Suppress("UNUSED_PARAMETER") context: Context): StatsLocalStore? = null
    }
}
