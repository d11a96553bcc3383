/*
 * Creates an ErrorAttributionService from the shared rules repository in DIComponent, as a new
 * service on each call.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService

internal object ErrorAttributionServiceFactory {
    operator fun invoke(): ErrorAttributionService = ErrorAttributionService(
        rulesRepository = DIComponent.rulesRepository
    )
}
