package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * How many hours of stats history the SDK keeps, and at most: the init answer's stats.
 */
internal typealias StatsParams = Stats
