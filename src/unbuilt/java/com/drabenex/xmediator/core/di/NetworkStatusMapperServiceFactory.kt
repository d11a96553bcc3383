/*
 * Builds a three-layer network status mapper: CacheNetworkStatusMapperService decorates
 * MetaViaAdMobNetworkStatusMapperService, which in turn wraps a
 * ReflectionNetworkStatusMapperService fed by DIComponent's adapter versions provider. The caller
 * holds only the outermost cache layer, and each call builds the whole chain anew.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.CacheNetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.MetaViaAdMobNetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.ReflectionNetworkStatusMapperService

internal object NetworkStatusMapperServiceFactory : () -> CacheNetworkStatusMapperService {
    override fun invoke(): CacheNetworkStatusMapperService = CacheNetworkStatusMapperService(
        decorateeService = MetaViaAdMobNetworkStatusMapperService(
            networkStatusMapperService = ReflectionNetworkStatusMapperService(
                adapterVersionsProvider = DIComponent.adaptersVersionProvider,
                coroutineDispatchers = CoroutineDispatchers()
            ),
            coroutineDispatchers = CoroutineDispatchers()
        ),
        coroutineDispatchers = CoroutineDispatchers()
    )
}
