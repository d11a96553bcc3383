/*
 * Builds a NetworkStatusService from DIComponent's network repository and network status mapper
 * service, with a CoroutineDispatchers instance newly created on each call rather than taken from
 * DIComponent.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService

internal object NetworkStatusServiceFactory : () -> NetworkStatusService {
    override fun invoke(): NetworkStatusService = NetworkStatusService(
        adapterVersionRepository = DIComponent.networkRepository,
        networkStatusMapperService = DIComponent.networkStatusMapperService,
        coroutineDispatchers = CoroutineDispatchers()
    )
}
