/*
 * Holds in-memory stats for one session in concurrent collections: a random session id, recent
 * request latencies, initialized networks with their round trip, and per-placement request counts
 * and success eCPMs. Writers add values and trim the queues, and getters return averages, counts
 * or list copies, with averages and counts null when nothing is recorded.
 */
package com.drabenex.xmediator.core.domain.stats

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

internal class StatsSessionStore {

    private val placementIdEcpmsMap = ConcurrentHashMap<String, ConcurrentLinkedQueue<Float>>()

    private val initializedNetworks = ConcurrentHashMap<String, Long>()

    private val roundTripLatencies = ConcurrentLinkedQueue<Long>()

    private val placementIdRequestsCount = ConcurrentHashMap<String, AtomicInteger>()

    val sessionId = UUID.randomUUID().toString()

    fun addRequestRoundTripLatency(latency: Long) {
        roundTripLatencies.offer(latency)
        // Each offer adds one item, so a single poll brings the queue back to 10; an 11th latency
        // drops the oldest.
        roundTripLatencies.keepLastLong(limit = 10)
    }

    fun addInitializedNetwork(network: String, rtt: Long = 0L) {
        initializedNetworks[network] = rtt
    }

    fun incrementRequestCount(placementId: String) {
        // The counter is created at 0 before incrementing, so a placement's first call yields 1.
        placementIdRequestsCount.putIfAbsent(placementId, AtomicInteger(0))
        placementIdRequestsCount[placementId]?.incrementAndGet()
    }

    fun addSuccessEcpm(placementId: String, ecpm: Float) {
        placementIdEcpmsMap.getOrPut(placementId) { ConcurrentLinkedQueue() }.apply {
            add(ecpm)
            keepLastFloat(limit = 100)
        }
    }

    fun getSuccessEcpms(placementId: String) = placementIdEcpmsMap[placementId]?.toList() ?: emptyList()

    /**
     * An empty queue gives null instead of converting a NaN average to 0.
     */
    fun getAverageRequestRoundTripLatency() = roundTripLatencies.takeUnless { it.isEmpty() }?.average()?.toLong()
    fun getInitializedNetworks() = initializedNetworks.keys.toList()
    fun getInitializedNetworksDetailed(): Map<String, Long> = initializedNetworks
    fun getRequestCount(placementId: String) = placementIdRequestsCount[placementId]?.get()
    fun getAverageInitRoundTripLatency(): Long? =
        initializedNetworks.takeUnless { it.isEmpty() }?.values?.average()?.toLong()
}

internal fun ConcurrentLinkedQueue<Float>.keepLastFloat(limit: Int) {
    if (this.size > limit) poll()
}

internal fun ConcurrentLinkedQueue<Long>.keepLastLong(limit: Int) {
    if (this.size > limit) poll()
}
