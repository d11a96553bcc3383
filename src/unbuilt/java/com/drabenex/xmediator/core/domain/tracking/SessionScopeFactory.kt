/*
 * Builds a session scope whose report counts the ads currently cached per cache type. Types are
 * queried in a fixed order, and LinkedHashMap keeps that order in the report. The adaptive banner
 * type is queried only when its toggle is on.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdCacheService
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.utils.XMediatorToggles

class SessionScopeFactory(
    val adCacheServiceFactory: AdCacheService,
) {

    fun buildSessionScope(): SessionScope {
        // Keys are the cache types' toString values.
        val adCounts = LinkedHashMap<String, AdCount>()

        adCounts.putAdCount(AdCacheType.interstitial)
        adCounts.putAdCount(AdCacheType.rewarded)
        adCounts.putAdCount(AdCacheType.bannerPhone)
        adCounts.putAdCount(AdCacheType.bannerTablet)
        adCounts.putAdCount(AdCacheType.bannerMrec)
        adCounts.putAdCount(AdCacheType.appOpen)
        adCounts.putAdCount(AdCacheType.nativeCompact)
        adCounts.putAdCount(AdCacheType.nativeStandard)

        if (XMediatorToggles.adaptiveBannerEnabled) {
            adCounts.putAdCount(AdCacheType.bannerAdaptive)
        }

        val adRepositoryReport = AdRepositoryReport(adCounts)
        return SessionScope(adRepositoryReport)
    }

    // Only cache types that currently hold ads are reported
    fun LinkedHashMap<String, AdCount>.putAdCount(adType: AdCacheType) {
        // For example, two cached interstitials and no rewarded ads give a map holding only the
        // interstitial entry, with a count of 2.
        val adsAvailable = adCacheServiceFactory.cachedAds(adType).size
        if (adsAvailable > 0) {
            put(adType.toString(), AdCount(adsAvailable))
        }
    }
}
