package com.drabenex.xmediator.core.domain.stats

import com.drabenex.xmediator.core.infrastructure.room.WaterfallNetwork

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
