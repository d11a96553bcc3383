/*
 * Stores partners for the integration report. DebuggingSuiteRepositoryDefault.save forwards them
 * here.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.domain

import com.drabenex.xmediator.core.domain.initialization.entities.Partner

/**
 * The partners of the session, for the debugging suite's integration report.
 */
internal interface NetworkRepository {
    val partners: List<Partner>

    fun save(partners: List<Partner>)
}
