/*
 * Builds the GetSelectedNetwork action from the debugging suite repository, live testing
 * repository and network status service in DIComponent, passing debuggingSuiteRepository as its
 * debuggingSuiteConfigRepository.
 */
package com.drabenex.xmediator.core.di

import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork

internal object SelectedNetworkFactory {
    fun invoke(): GetSelectedNetwork {
        return GetSelectedNetwork(
            debuggingSuiteConfigRepository = DIComponent.debuggingSuiteRepository,
            liveTestingRepository = DIComponent.liveTestingRepository,
            networkStatusService = DIComponent.networkStatusService
        )
    }
}
