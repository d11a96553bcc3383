/*
 * Creates a FileErrorReportsRepository from the application context and the standard clock time
 * provider, returning a new repository object on each call.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure.FileErrorReportsRepository

internal object ErrorsRepositoryFactory {
    fun invoke(): FileErrorReportsRepository =
        FileErrorReportsRepository(
            context = DIComponent.application,
            timeProvider = DIComponent.standardClockTimeProvider
        )
}
