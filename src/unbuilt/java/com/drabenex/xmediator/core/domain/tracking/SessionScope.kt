/*
 * Holds the ad repository report captured for a session.
 */
package com.drabenex.xmediator.core.domain.tracking

data class SessionScope(
    val adRepositoryReport: AdRepositoryReport,
)
