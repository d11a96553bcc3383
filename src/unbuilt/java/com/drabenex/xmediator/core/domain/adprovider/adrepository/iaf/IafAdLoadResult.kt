/*
 * Wraps a finished load as a LoadResult whose loadable is built later by createLoadable from
 * whatever the caches hold at that moment. createLoadable takes a snapshot of the non-empty caches
 * and scores the primary type's first candidate. It then asks IafRuleSelector for the first rule
 * that qualifies and loads an IafSequence over that rule's destinations, or over the primary type
 * alone when no rule qualifies. If the sequence yields an ad, that ad becomes the stored loadable
 * and its result replaces internalLoadResult in getResult.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository.iaf

import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdCache
import com.drabenex.xmediator.core.domain.adprovider.adrepository.CachedAdRepository
import com.drabenex.xmediator.core.domain.adprovider.adrepository.EmptyLoadable
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.IafConfig.IafRuleConfig
import com.drabenex.xmediator.core.domain.core.getValue
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAd2
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdCacheEntry.AdCandidate
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.scoreOf
import com.drabenex.xmediator.core.infrastructure.repositories.ViewabilityConfigurationService
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import kotlinx.coroutines.CoroutineScope

internal class IafAdLoadResult(
    val primaryAdCacheType: AdCacheType,
    val cacheServices: LinkedHashMap<AdCacheType, AdCache>,
    val fillerServices: LinkedHashMap<AdCacheType, CachedAdRepository>,
    val rules: List<IafRuleConfig>,
    val coroutineScope: CoroutineScope,
    val internalLoadResult: AdResult,
    iafRuleSelector: IafRuleSelector,
    val opportunityId: String,
    val viewabilityConfigurationService: ViewabilityConfigurationService,
    val coroutineDispatchers: CoroutineDispatchers
) : LoadResult {

    /**
     * Starts as an EmptyLoadable and is replaced only when createLoadable obtains an ad, so
     * repeated calls keep the last successful one.
     */
    private var loadable: Loadable = EmptyLoadable()
    private var lastResult: AdResult? = null
    private var pendingLoadable: Loadable? = null

    override fun getLoadable(): Loadable  = loadable

    /**
     * Falls back to the result passed in at construction until createLoadable has produced an ad.
     */
    override fun getResult(): AdResult = lastResult ?: internalLoadResult

    override fun setListener(listener: FullscreenAd2.Listener) {
        // Do nothing
    }

    override fun createLoadable(): Loadable {
        // Takes one snapshot of each cache's available ads, keeping the insertion order of
        // cacheServices so the selector sees the types in that order.
        val availableAdsMap = LinkedHashMap<AdCacheType, List<AdCandidate>>()

        for (adMapEntry in cacheServices) {
            val availableAds = adMapEntry.value.getAvailableAds()
            availableAdsMap[adMapEntry.key] = availableAds
        }

        // Drops empty lists so the selector is given only types that can supply a candidate.
        val adsWithValueMap: LinkedHashMap<AdCacheType, List<AdCandidate>> = LinkedHashMap()
        for (adMap in availableAdsMap) {
            if (adMap.value.isNotEmpty()) {
                adsWithValueMap[adMap.key] = adMap.value
            }
        }

        // The primary type's first candidate sets the target score; it is null when the primary
        // cache is empty, and then the selector accepts the first rule that has ads for its first
        // destination.
        val scoreWithPriority =
            adsWithValueMap[primaryAdCacheType]
                ?.firstOrNull()
                ?.let { scoreOf(it.ad) }

        val rule = IafRuleSelector.selectFirstRule(rules, scoreWithPriority, adsWithValueMap)

        val iafRuleSequence: IafSequence
        val isRewarded: Boolean
        if (rule != null) {
            iafRuleSequence = IafSequence(
                destinations = rule.sequence,
                ruleConfig = rule,
                cacheServices = cacheServices,
                fillerServices = fillerServices,
                coroutineScope = coroutineScope,
                opportunityId = opportunityId
            )
            // The rewarded flag follows the primary type, with a rule or without one.
            isRewarded = primaryAdCacheType == AdCacheType.rewarded
        } else {
            // Without a qualifying rule the sequence has the primary type as its only destination,
            // so the ad can come only from the primary cache.
            iafRuleSequence = IafSequence(
                destinations = listOf(primaryAdCacheType),
                ruleConfig = null,
                cacheServices = cacheServices,
                fillerServices = fillerServices,
                coroutineScope = coroutineScope,
                opportunityId = opportunityId
            )
            isRewarded = primaryAdCacheType == AdCacheType.rewarded
        }
        // When load yields no value, loadable and lastResult stay unchanged and the method returns
        // the previous loadable.
        iafRuleSequence.load().getValue()?.let { ad ->
            IafFullscreenLoadable(
                ad = ad,
                extrasSequence = iafRuleSequence,
                coroutineScope = coroutineScope,
                fillerServices = fillerServices,
                rewarded = isRewarded,
                viewabilityConfigurationService = viewabilityConfigurationService,
                adNotifierFactory = AdNotifierFactory(primaryAdCacheType),
                coroutineDispatchers = coroutineDispatchers
            ).apply {
                impressionListener = pendingLoadable
            }.also {
                lastResult = ad.adResult
                loadable = it
            }
        }

        return loadable
    }
}
