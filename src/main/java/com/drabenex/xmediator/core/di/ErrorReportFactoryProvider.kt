/*
 * Creates an ErrorReportFactory that uses the standard clock time provider; invoke has no operator
 * modifier, so callers must call it by name.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorReportFactory

internal object ErrorReportFactoryProvider {
    fun invoke(): ErrorReportFactory = ErrorReportFactory(
        timeProvider = DIComponent.standardClockTimeProvider
    )
}
