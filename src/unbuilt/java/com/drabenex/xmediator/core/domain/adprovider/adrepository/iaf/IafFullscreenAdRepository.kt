/*
 * Answers fullscreen ad requests with the first ad that lands in any of several caches, wrapped in
 * an IafAdLoadResult. getAd goes through wrapCallback while requestAd registers one shared
 * observer on every cache and then asks the primary filler to fill the requested ad id on a
 * supervisor scope. The first onAdAdded builds the result from the shared MultiAdCache,
 * unregisters the observer from all caches and resumes the caller, and later additions are
 * ignored. fillAd delegates to the primary filler, and onClose only logs.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository.iaf

import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdCache
import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdRepository
import com.drabenex.xmediator.core.domain.adprovider.adrepository.CachedAdRepository
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdRequest2
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdTypeConfig
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.IafConfig.IafRuleConfig
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdCacheEntry.AdCandidate
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadError
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadResult
import com.drabenex.xmediator.core.infrastructure.providers.UuidGenerator
import com.drabenex.xmediator.core.infrastructure.repositories.ViewabilityConfigurationService
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

internal class IafFullscreenAdRepository(
    primaryAdCacheType: AdCacheType,
    private val primaryFillerService: CachedAdRepository,
    private val cacheServices: LinkedHashMap<AdCacheType, AdCache>,
    fillerServices: LinkedHashMap<AdCacheType, CachedAdRepository>,
    private val rules: List<IafRuleConfig>,
    coroutineDispatchers: CoroutineDispatchers,
    uuidGenerator: UuidGenerator,
    viewabilityConfigurationService: ViewabilityConfigurationService
) : AdRepository {

    private val description = "$primaryAdCacheType(IAFFullscreenAdRepositoryService)"
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, which the
     * MultiAdCache and every IafAdLoadResult also share.
     */
    private val scope = CoroutineScope(SupervisorJob() + coroutineDispatchers.dispatcher)
    /**
     * Holds the primary type, caches, fillers, scope and services that each IafAdLoadResult is
     * built from, and creates the internal result for the ad that answered a request.
     */
    private val adCacheManager = MultiAdCache(
        primaryAdCacheType = primaryAdCacheType,
        cacheServices = cacheServices,
        fillerServices = fillerServices,
        scope = scope,
        uuidGenerator = uuidGenerator,
        viewabilityConfigurationService = viewabilityConfigurationService,
        coroutineDispatchers = coroutineDispatchers
    )

    override suspend fun getAd(adRequest: AdRequest2): Either<LoadError, LoadResult> {
        TraceLogger.log(description) { getAdLogMessage(adRequest) }
        // requestAd resumes the continuation only with a success, once some cache reports an added
        // ad.
        return wrapCallback { requestAd(adRequest, it) }
    }

    override suspend fun fillAd(adTypeConfig: AdTypeConfig) {
        TraceLogger.log(description) { getStartLogMessage() }
        primaryFillerService.fillAd(adTypeConfig)
    }

    override suspend fun onClose(id: String) {
        TraceLogger.log(description) { getCloseLogMessage(id) }
    }

    private fun requestAd(
        adRequest: AdRequest2,
        continuation: SafeContinuation
    ) {
        // One observer is shared by all caches, so whichever cache receives an ad first answers
        // the request.
        val observer = MultiAdCacheObserver(cacheServices) { adLoadResult ->
            continuation.resume(success(adLoadResult))
        }

        // Observers are attached before the fill is launched, so an ad added by that fill is not
        // missed.
        cacheServices.values.forEach { cacheService ->
            cacheService.addObserver(observer)
        }

        // The fill runs on the repository scope rather than the caller's and is not awaited; only
        // the primary filler is asked, even though any cache can answer.
        scope.launch {
            primaryFillerService.fill(adRequest.adId)
        }
    }

    inner class MultiAdCacheObserver(
        private val cacheServices: LinkedHashMap<AdCacheType, AdCache>,
        private val callback: (LoadResult) -> Unit
    ) : AdCache.Observer {

        /**
         * Ensures only one onAdAdded call builds and delivers a result, even if several caches
         * report at the same time.
         */
        private val called = AtomicBoolean(false)

        override fun onAdAdded(added: AdCandidate) {
            if (!called.getAndSet(true)) {
                // The internal result comes from the ad that triggered the callback, while the
                // IafAdLoadResult picks among all caches when its loadable is created; each
                // request also gets a fresh random opportunity id.
                val loadResult = adCacheManager.createResult(added)
                val iafAdLoadResult = IafAdLoadResult(
                    primaryAdCacheType = adCacheManager.primaryAdCacheType,
                    cacheServices = adCacheManager.cacheServices,
                    fillerServices = adCacheManager.fillerServices,
                    rules = rules,
                    coroutineScope = adCacheManager.scope,
                    internalLoadResult = loadResult.adResult,
                    iafRuleSelector = IafRuleSelector(),
                    opportunityId = UUID.randomUUID().toString(),
                    viewabilityConfigurationService = adCacheManager.viewabilityConfigurationService,
                    coroutineDispatchers = adCacheManager.coroutineDispatchers
                )

                // Unregistering from every cache stops further callbacks for this request; the
                // flag already turns any racing call into a no-op.
                cacheServices.values.forEach { it.removeObserver(this) }

                callback(iafAdLoadResult)
            }
        }

        override fun toString(): String {
            return "MultiAdCacheObserver"
        }
    }

    companion object {
        internal fun getStartLogMessage() = "#start"
        internal fun getAdLogMessage(adRequest: AdRequest2) = "#getAd $adRequest"
        internal fun getCloseLogMessage(id: String) = "#onClose $id"
    }
}
