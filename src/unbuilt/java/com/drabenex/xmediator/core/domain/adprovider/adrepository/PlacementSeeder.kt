/*
 * Turns an AdRepositoryFillerService's ad type config into placement cache entries, then asks the
 * service to fill. It reads and writes the service's placementCache directly, using that cache's
 * seeded flag, entries map, config and clock.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository

import com.drabenex.xmediator.core.domain.adprovider.adrepository.PlacementCache.CacheEntry
import com.drabenex.xmediator.core.domain.adprovider.adrepository.PlacementCache.CacheEntryState
import com.drabenex.xmediator.core.domain.adprovider.adrepository.PlacementCache.CachePriority

internal class PlacementSeeder(private val service: AdRepositoryFillerService) {

    // Seeds the cache entries only once (lazy placements as LAZY, eager ones as IDLE), then fills.
    suspend fun seed() {
        val cache = service.placementCache
        // The atomic flag lets only the first caller write entries, even when several callers
        // arrive at once; later calls go straight to fill.
        if (cache.seeded.compareAndSet(false, true)) {
            // Adding the index keeps creation times in list order: with now() returning 1000 each
            // time, three lazy placements get 1000, 1001 and 1002.
            cache.adTypeConfig.lazyPlacements.forEachIndexed { index, config ->
                cache.entries[config.id] = CacheEntry(
                    placementId = config.id,
                    state = CacheEntryState.LAZY,
                    priority = CachePriority.HIGH,
                    adapterName = config.adapterName,
                    settings = config.settings,
                    creationTime = cache.clock.now() + index
                )
            }
            // Eager entries are written after the lazy ones, so an id that appears in both lists
            // ends up IDLE.
            cache.adTypeConfig.eagerPlacements.forEachIndexed { index, config ->
                cache.entries[config.id] = CacheEntry(
                    placementId = config.id,
                    state = CacheEntryState.IDLE,
                    priority = CachePriority.HIGH,
                    adapterName = config.adapterName,
                    settings = config.settings,
                    creationTime = cache.clock.now() + index
                )
            }
        }
        service.fill()
    }
}
