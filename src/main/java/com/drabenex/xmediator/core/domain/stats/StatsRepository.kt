/*
 * Collects session stats from across the SDK. MediationNetworkWrapper feeds addInitializedNetwork
 * with each partner name and the milliseconds its start took.
 */
package com.drabenex.xmediator.core.domain.stats

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

/**
 * The session's stats that requests carry: initialized networks, latencies and ecpms.
 */
internal interface StatsRepository {
    fun addInitializedNetwork(name: String, rtt: Long)
    fun addRequestRoundTripLatency(latency: Long)
    /**
     * The only suspending read, keyed by placement and ad type.
     */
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
