/*
 * Builds an AnrHandler from the shared DIComponent application and error attribution service, with
 * a SaveAnr action that is new on each call but uses the shared errors repository and report
 * factory.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.action.SaveAnr

internal object AnrHandlerFactory {
    operator fun invoke(): AnrHandler = AnrHandler(
        application = DIComponent.application,
        errorAttributionService = DIComponent.errorAttributionService,
        saveAnr = SaveAnr(
            errorReportsRepository = DIComponent.errorsRepository,
            errorReportFactory = DIComponent.errorReportFactory
        )
    )
}
