/*
 * Builds a new InitializationRepositoryDefault on each call, taking the initialization API and
 * prebid partners repository from DIComponent.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.repositories.InitializationRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.SharedPreferencesLoggerRepository

internal object InitializationRepositoryFactory : () -> InitializationRepositoryDefault {
    override fun invoke(): InitializationRepositoryDefault = InitializationRepositoryDefault(
        api = DIComponent.initializationApi,
        loggerRepository = SharedPreferencesLoggerRepository(DIComponent.application),
        prebidPartnerRepository = DIComponent.prebidPartnersRepository
    )
}
