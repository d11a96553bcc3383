/*
 * Builds a DataStoreRemoteConfigRepository over the store returned by getXMediatorDataStore, the
 * call the test device settings, XIfa and live testing factories also make.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.datastore.DataStoreRemoteConfigRepository

internal object RemoteConfigRepositoryFactory : () -> DataStoreRemoteConfigRepository {
    override fun invoke(): DataStoreRemoteConfigRepository = DataStoreRemoteConfigRepository(
        dataStore = DIComponent.application.getXMediatorDataStore()
    )
}
