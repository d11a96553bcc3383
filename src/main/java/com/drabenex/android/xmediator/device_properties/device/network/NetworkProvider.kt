/*
 * Chooses a network-state source once at construction and forwards initialize, getInfoMap and
 * close to it unchanged, so callers see one PropertyProvider on any Android version.
 */
package com.drabenex.android.xmediator.device_properties.device.network

import android.app.Application
import android.os.Build

import com.drabenex.android.xmediator.device_properties.device.network.service.NetworkProviderService
import com.drabenex.android.xmediator.device_properties.device.network.service.NetworkProviderServiceLegacy
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider

internal class NetworkProvider : PropertyProvider {

    /**
     * API 24 and above use the NetworkCallback-based service, which relies on
     * registerDefaultNetworkCallback; older releases use the broadcast-receiver service.
     */
    private val propertyProvider = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        NetworkProviderService() else NetworkProviderServiceLegacy()

    override fun close() {
        propertyProvider.close()
    }

    override fun getInfoMap(infoLevel: InfoLevel): Map<String, Any> {
        return propertyProvider.getInfoMap(infoLevel)
    }

    override fun initialize(application: Application) {
        propertyProvider.initialize(application)
    }
}
