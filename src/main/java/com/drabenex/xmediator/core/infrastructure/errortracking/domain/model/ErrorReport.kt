/*
 * Holds the data of one error report; most fields are nullable, and timestamp takes over from the
 * deprecated date.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.domain.model

import java.util.Date

class ErrorReport(
    val id: String,
    val type: String,
    @Suppress("DEPRECATION")
    @Deprecated("timestamp is now used for date and time of error")
    val date: Date?,
    val timestamp: Long,
    val component: String?,
    val message: String?,
    val threadCount: Int?,
    val stacktrace: String?,
    val toggles: Set<String>?,
)
