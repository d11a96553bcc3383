/*
 * Builds a CachingMediationNetworkWrapperProvider from a ReflectingInitializableNetworkProvider
 * and a MediationNetworkWrapperFactory, both created new on each invoke call.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapperFactory
import com.drabenex.xmediator.core.infrastructure.providers.ReflectingInitializableNetworkProvider

internal object CachingMediationNetworkWrapperProviderFactory {
    /**
     * Only the network provider and the wrapper factory are new per call; the dispatchers, stats
     * repository, consent repository and time provider passed to the factory are the DIComponent
     * instances.
     */
    operator fun invoke(): CachingMediationNetworkWrapperProvider = CachingMediationNetworkWrapperProvider(
        networkProvider = ReflectingInitializableNetworkProvider(),
        mediationFactory = MediationNetworkWrapperFactory(
            dispatchers = DIComponent.coroutineDispatchers,
            statsRepository = DIComponent.statsRepository,
            cmpEnrichedConsentRepository = DIComponent.cmpEnrichedConsentRepository,
            timeMeasurementTimeProvider = DIComponent.timeMeasurementTimeProvider
        )
    )
}
