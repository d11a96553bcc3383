/*
 * Builds a DataStoreXIfaProvider over the application's XMediator data store; RetrofitFactory's
 * header interceptor receives DIComponent.xIfaProvider.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.providers.DataStoreXIfaProvider

internal object XIfaProviderFactory : () -> DataStoreXIfaProvider {
    override fun invoke(): DataStoreXIfaProvider = DataStoreXIfaProvider(
        dataStore = DIComponent.application.getXMediatorDataStore()
    )
}
