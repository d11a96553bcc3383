/*
 * Builds a DataStoreWaterfallCache on the waterfall data store, not the XMediator one, and gives
 * it the prebid partners repository from DIComponent.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.datastore.DataStoreWaterfallCache

internal object WaterfallCacheFactory : () -> DataStoreWaterfallCache {
    override fun invoke(): DataStoreWaterfallCache = DataStoreWaterfallCache(
        dataStore = DIComponent.application.getWaterfallDataStore(),
        prebidPartnersRepository = DIComponent.prebidPartnersRepository
    )
}
