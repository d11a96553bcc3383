/*
 * Builds an ANR report from the matched rule, the system's short message and the main thread's
 * stack, and saves it for SendErrors to send later.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.action

import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorRule
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository.ErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorReportFactory

internal class SaveAnr(
    private val errorReportsRepository: ErrorReportsRepository,
    private val errorReportFactory: ErrorReportFactory,
) {
    /**
     * Runs on the watchdog thread.
     */
    operator fun invoke(errorRule: ErrorRule, shortMsg: String, stacktrace: Array<StackTraceElement>) =
        errorReportsRepository.save(errorReportFactory.buildAnrReport(errorRule, shortMsg, stacktrace))
}
