/*
 * Builds the debugging suite's DataStoreSelectedNetworkRepository on the XMediator data store,
 * which it receives as its only constructor argument, passed by position.
 */
package com.drabenex.xmediator.core.di

import com.weldedor.android.xmediator.core.debuggingsuite.inapp.infrastructure.DataStoreSelectedNetworkRepository

internal object LiveTestingRepositoryFactory : () -> DataStoreSelectedNetworkRepository {
    override fun invoke(): DataStoreSelectedNetworkRepository = DataStoreSelectedNetworkRepository(
        DIComponent.application.getXMediatorDataStore()
    )
}
