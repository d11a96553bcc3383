/*
 * Maps an ad cache type to an InstanceCaching strategy. When the server settings carry no
 * configuration for that type, the default from ServiceLocator is returned. Otherwise one of nine
 * static in-memory caches is picked by banner size, fullscreen subtype or native size, and wrapped
 * with the configured capacity. Because the caches live in the companion, every registry and every
 * wrapper built for the same type share one set of cached waterfall results.
 */
package com.drabenex.xmediator.core.domain.cache

import com.drabenex.xmediator.core.api.Native
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdCacheType.BannerSizeKey
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdCacheType.FullscreenSubtype
import com.drabenex.xmediator.core.domain.waterfall.entities.result.CachedWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.instancecaching.InstanceCaching
import com.drabenex.xmediator.core.infrastructure.repositories.SettingsRepository

internal class CacheRegistry(
    instanceCachingConfigurationProvider: InstanceCachingConfigurationProvider
) {

    /**
     * Kotlin's default synchronized lazy builds each cache on the first lookup of its type, at
     * most once, even under concurrent calls.
     */
    companion object {
        private val bannerMrecConfig by lazy { createBannerMrecConfig() }
        private val bannerTabletConfig by lazy { createBannerTabletConfig() }
        private val bannerPhoneConfig by lazy { createBannerPhoneConfig() }
        private val bannerAdaptiveConfig by lazy { createBannerAdaptiveConfig() }
        private val interstitialConfig by lazy { createInterstitialConfig() }
        private val rewardedConfig by lazy { createRewardedConfig() }
        private val appOpenConfig by lazy { createAppOpenConfig() }
        private val nativeCompactConfig by lazy { createNativeCompactConfig() }
        private val nativeStandardConfig by lazy { createNativeStandardConfig() }
    }

    fun getInstanceCaching(adCacheType: AdCacheType): InstanceCaching {
        // Becomes null, and so falls back to the default, when the configuration, its map or the
        // entry for this exact type is missing; for example, a Rewarded type absent from the map
        // never touches rewardedConfig.
        val s2sConfig = SettingsRepository.instanceCachingConfiguration?.byAdCacheType?.get(adCacheType)
            ?: return ServiceLocator.defaultInstanceCaching
        // This when is used as an expression, so it must be exhaustive: a new size or subtype
        // won't compile until it is given a matching cache here.
        val sortedCache: SortedCache<CachedWaterfallResult> = when (adCacheType) {
            is AdCacheType.BannerCacheType -> when (adCacheType.sizeKey) {
                BannerSizeKey.TabletSizeKey -> bannerTabletConfig
                BannerSizeKey.PhoneSizeKey -> bannerPhoneConfig
                BannerSizeKey.MrecSizeKey -> bannerMrecConfig
                BannerSizeKey.AdaptiveSizeKey -> bannerAdaptiveConfig
            }

            is AdCacheType.FullscreenCacheType -> when (adCacheType.subtype) {
                FullscreenSubtype.InterstitialSubtype -> interstitialConfig
                FullscreenSubtype.RewardedSubtype -> rewardedConfig
                FullscreenSubtype.AppOpenSubtype -> appOpenConfig
            }

            is AdCacheType.NativeCacheType -> when (adCacheType.size) {
                Native.Size.COMPACT -> nativeCompactConfig
                Native.Size.STANDARD -> nativeStandardConfig
            }
        }
        // Each call builds a new wrapper around the shared cache and passes it the capacity
        // supplied by the server.
        return SortedCacheInstanceCaching(sortedCache, ServiceLocator.instanceCachingHelper, s2sConfig.capacity)
    }
}

/**
 * These factories are reached only through the companion's lazy delegates, and each returns an
 * empty cache labelled with its name.
 */
private fun createInterstitialConfig() = InMemorySortedCache<CachedWaterfallResult>("Interstitial_Config")

private fun createRewardedConfig() = InMemorySortedCache<CachedWaterfallResult>("Rewarded_Config")

private fun createAppOpenConfig() = InMemorySortedCache<CachedWaterfallResult>("AppOpen_Config")

private fun createBannerPhoneConfig() = InMemorySortedCache<CachedWaterfallResult>("BannerPhone_Config")

private fun createBannerTabletConfig() = InMemorySortedCache<CachedWaterfallResult>("BannerTablet_Config")

private fun createBannerMrecConfig() = InMemorySortedCache<CachedWaterfallResult>("BannerMrec_Config")

private fun createBannerAdaptiveConfig() = InMemorySortedCache<CachedWaterfallResult>("BannerAdaptive_Config")

private fun createNativeCompactConfig() = InMemorySortedCache<CachedWaterfallResult>("Native_Compact_Config")

private fun createNativeStandardConfig() = InMemorySortedCache<CachedWaterfallResult>("Native_Standard_Config")
