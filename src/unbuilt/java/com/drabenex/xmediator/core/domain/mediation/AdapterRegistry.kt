/*
 * Builds mediation network adapters on demand and caches one adapter per network name.
 * getOrLoadAdapter holds a mutex across the cache lookup, the load and the insert, so concurrent
 * callers asking for the same name share a single adapter. loadAdapter asks the network provider
 * for the network and wraps it with the dispatcher, time provider, notifier, status repository and
 * timeout taken from the wrapper factory.
 */
package com.drabenex.xmediator.core.domain.mediation

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.infrastructure.providers.InitializableNetworkProvider
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AdapterRegistry(
    private val initializableNetworkProvider: InitializableNetworkProvider,
    private val mediationNetworkWrapperFactory: MediationNetworkWrapperFactory
) {

    private val mutex = Mutex()
    /**
     * Holds only successful loads. A failure is not cached, so a later call asks the provider
     * again.
     */
    private val adapterCache = HashMap<String, MediationNetworkAdapter>()

    /**
     * A provider error is passed through unchanged. No adapter is built and nothing is cached.
     */
    private fun loadAdapter(networkName: String): Either<AdapterLoadError, MediationNetworkAdapter> {
        return when (val networkResult = initializableNetworkProvider.getNetwork(networkName)) {
            is Either.Success -> success(
                MediationNetworkAdapter(
                    networkResult.value,
                    mediationNetworkWrapperFactory.coroutineDispatcher,
                    mediationNetworkWrapperFactory.timeProvider,
                    mediationNetworkWrapperFactory.eventNotifier,
                    mediationNetworkWrapperFactory.initializationStatusRepository,
                    mediationNetworkWrapperFactory.initializationTimeout,
                )
            )

            is Either.Error -> error(networkResult.error)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    suspend fun getOrLoadAdapter(networkName: String): Either<AdapterLoadError, MediationNetworkAdapter> {
        return mutex.withLock {
            // On a cache hit, the stored adapter is returned without calling the provider, so
            // every call for a name after the first gets the same instance.
            if (adapterCache.containsKey(networkName)) success(adapterCache[networkName]!!)
            else when (val adapterResult = loadAdapter(networkName)) {
                is Either.Success -> {
                    adapterCache[networkName] = adapterResult.value
                    success(adapterResult.value)
                }

                is Either.Error -> error(adapterResult.error)
            }
        }
    }
}
