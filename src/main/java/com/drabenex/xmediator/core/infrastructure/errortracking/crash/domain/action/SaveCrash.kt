/*
 * Builds a crash report from the throwable and its matched rule and stores it. CrashHandler calls
 * it on the crashing thread before passing the exception on.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action

import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorRule
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository.ErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorReportFactory

internal class SaveCrash(
    private val errorReportsRepository: ErrorReportsRepository,
    private val errorReportFactory: ErrorReportFactory,
) {
    operator fun invoke(throwable: Throwable, errorRule: ErrorRule) =
        errorReportsRepository.save(errorReportFactory.buildCrashReport(throwable, errorRule))
}
