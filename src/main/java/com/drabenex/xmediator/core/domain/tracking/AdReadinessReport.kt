/*
 * Immutable snapshot of readiness-check counts, fail-to-show count and check timings.
 */
package com.drabenex.xmediator.core.domain.tracking

import kotlin.time.Duration

internal data class AdReadinessReport(
    val readyChecks: Int,
    val notReadyChecks: Int,
    val failToShows: Int,
    val timeUntilFirstCheck: Duration?,
    val timeUntilLastCheck: Duration?,
)
