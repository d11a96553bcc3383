package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * How many hours of stats history the SDK keeps, and at most.
 */
internal data class StatsParams(val historyHours: Int, val maxHistoryHours: Int)
