/*
 * Suspending sources of the device data and SDK status that WaterfallRequestFactory reads on every
 * request build.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.domain.tracking.Device

internal interface DeviceProvider {
    suspend fun get(): Device
}

internal interface AppStatusProvider {
    suspend fun get(): AppStatus
}

/**
 * What the SDK has running at request time: the networks initialized so far.
 */
data class AppStatus(val initializedNetworks: List<String>)
