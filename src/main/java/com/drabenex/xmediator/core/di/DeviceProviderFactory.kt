/*
 * Creates a DeviceProviderDefault from the shared child-directed clear processor and the shared
 * xIfaProvider, which is passed as its xifaProvider parameter.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.providers.DeviceProviderDefault

internal object DeviceProviderFactory {
    operator fun invoke(): DeviceProviderDefault = DeviceProviderDefault(
        xifaProvider = DIComponent.xIfaProvider,
        childDirectedClearProcessor = DIComponent.childDirectedClearProcessor
    )
}
