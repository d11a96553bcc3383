/*
 * Hands out one CachedAdRepository per ad cache type, building it on the first request and reusing
 * it afterwards. A build creates one ad cache service and wires it into both an AdFiller and the
 * AdRepositoryFillerService. It also gives the service an AdWaterfall built from the resolver
 * factory's adapters, bidders, config and timeout. Built services live in a companion map keyed by
 * the type's short code, so every provider instance shares them.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository

import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.adprovider.adrepository.utils.AdRepositoryLogger
import com.drabenex.xmediator.core.domain.adprovider.waterfall.AdWaterfall
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.ConcurrentHashMap

internal class AdFillerServiceProvider(
    private val coroutineDispatchers: CoroutineDispatchers,
    private val adCacheServiceFactory: AdCacheServiceFactory,
    private val adRepositoryPlacementResolverFactory: AdRepositoryPlacementResolverFactory,
) {

    /**
     * The lookup takes no lock; a miss falls through to the build branch, which may run at the
     * same time in several threads for the same type.
     */
    fun getOrCreateService(adCacheType: AdCacheType): CachedAdRepository =
        cachedServices[adCacheType.toString()]
            ?.also {
                XMediatorLogger.debug(Category(AdRepositoryLogger.tag)) {
                    cachedMessage(adCacheType, it)
                }
            }
            ?: run {
                // The same cache service instance goes to the filler and to the service, so both
                // work on one cache.
                val adCacheService = adCacheServiceFactory.createAdCache(adCacheType)
                // These values are read only when a type is first built; the cached branch never
                // reads the resolver factory again.
                val adWaterfall = AdWaterfall(
                    adapters = adRepositoryPlacementResolverFactory.adapters,
                    adCacheType = adCacheType,
                    bidders = adRepositoryPlacementResolverFactory.bidders,
                    config = adRepositoryPlacementResolverFactory.config,
                    defaultTimeoutMillis = adRepositoryPlacementResolverFactory.timeout
                )
                val adFiller = AdFiller(
                    adCacheService = adCacheService,
                    adCacheType = adCacheType
                )

                AdRepositoryFillerService(
                    adCacheType = adCacheType,
                    adWaterfall = adWaterfall,
                    adFiller = adFiller,
                    coroutineDispatchers = coroutineDispatchers,
                    adCacheService = adCacheService
                )
                    .also {
                        XMediatorLogger.debug(Category(AdRepositoryLogger.tag)) {
                            createdMessage(adCacheType, it)
                        }
                    }
                    .let {
                        // Later calls for this type take the cached branch and never rebuild the
                        // waterfall or filler. Of two built at once, the one stored first is given
                        // to both callers.
                        cachedServices.putIfAbsent(adCacheType.toString(), it) ?: it
                    }
            }

    companion object {
        /**
         * Keyed by AdCacheType.toString(), e.g. "itt" for interstitial; because the map lives in
         * the companion, a service built by one provider instance is returned by all others, even
         * ones given different factories.
         */
        private val cachedServices: MutableMap<String, CachedAdRepository> = ConcurrentHashMap()

        private fun cachedMessage(
            adCacheType: AdCacheType,
            service: CachedAdRepository
        ) = "Returning cached AdRepositoryFillerService for $adCacheType ${service.hashCode()}"

        private fun createdMessage(
            adCacheType: AdCacheType,
            service: AdRepositoryFillerService
        ) = "Create new  AdRepositoryFillerService for $adCacheType ${service.hashCode()}"
    }
}
