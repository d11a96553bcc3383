/*
 * Builds a CrashHandler with the shared error attribution service and a SaveCrash action that is
 * new on each call but uses the shared errors repository and report factory.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action.SaveCrash

internal object CrashHandlerFactory {
    operator fun invoke(): CrashHandler = CrashHandler(
        saveCrash = SaveCrash(
            errorReportsRepository = DIComponent.errorsRepository,
            errorReportFactory = DIComponent.errorReportFactory
        ),
        errorAttributionService = DIComponent.errorAttributionService
    )
}
