/*
 * Describes how one ad cache type is run: its eager and lazy placement lists and its cache, retry
 * and concurrency settings. PlacementSeeder turns the lazy list into LAZY entries and the eager
 * list into IDLE ones.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository.entities

internal class AdTypeConfig(
    val eagerPlacements: List<AdPlacement>,
    val lazyPlacements: List<AdPlacement>,
    val cacheConfiguration: CacheConfiguration,
    val retry: RetryConfig,
    val concurrency: ConcurrencyConfig,
    val adCacheType: AdCacheType
) {
    /**
     * All six fields take part, with the placement lists compared in order; hashCode combines the
     * same fields using the 31 multiplier.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdTypeConfig) return false

        if (eagerPlacements != other.eagerPlacements) return false
        if (lazyPlacements != other.lazyPlacements) return false
        if (cacheConfiguration != other.cacheConfiguration) return false
        if (retry != other.retry) return false
        if (concurrency != other.concurrency) return false
        if (adCacheType != other.adCacheType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = eagerPlacements.hashCode()
        result = 31 * result + lazyPlacements.hashCode()
        result = 31 * result + cacheConfiguration.hashCode()
        result = 31 * result + retry.hashCode()
        result = 31 * result + concurrency.hashCode()
        result = 31 * result + adCacheType.hashCode()
        return result
    }

    /**
     * The text starts with ad_type= followed by the type's short code, e.g. "ad_type=itt".
     */
    override fun toString(): String {
        return "ad_type=$adCacheType, eagerPlacements=$eagerPlacements, lazyPlacements=$lazyPlacements, " +
            "$cacheConfiguration, $retry, $concurrency)"
    }
}
