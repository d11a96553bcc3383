/*
 * Pairs historyHours with maxHistoryHours as two plain integers.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

data class Stats(
    val historyHours: Int,
    val maxHistoryHours: Int,
)
