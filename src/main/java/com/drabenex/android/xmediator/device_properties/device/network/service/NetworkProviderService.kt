/*
 * Keeps the latest connection type and link bandwidth on API 24+, updated by a default-network
 * callback instead of being queried on demand. initialize stores the ConnectivityManager and
 * registers the callback. Each callback event replaces infoMap wholesale through infoMapLambda.
 * getInfoMap returns whatever map was stored last and ignores the level. close unregisters the
 * same callback instance.
 */
package com.drabenex.android.xmediator.device_properties.device.network.service

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresApi

import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.android.xmediator.device_properties.domain.NetworkType
import com.drabenex.android.xmediator.device_properties.domain.mapOf
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider

/**
 * Monitors the state of the device network.
 */
@RequiresApi(Build.VERSION_CODES.N)
internal class NetworkProviderService : PropertyProvider  {

    /**
     * Reported until the first callback event arrives.
     */
    private var infoMap: Map<String, Any> = mapOf(key(Key.CONNECTION_TYPE) to NetworkType.UNAVAILABLE.name)

    private val infoMapLambda = { newMap: Map<String, Any>  -> infoMap = newMap }

    /**
     * Lazy so that registering and unregistering use one instance; the class is inner because it
     * reads the outer connectivityManager.
     */
    private val connectivityCallback: ConnectivityCallback by lazy {
        ConnectivityCallback(infoMapLambda)
    }

    private lateinit var connectivityManager: ConnectivityManager

    /**
     * Callback that invokes the supplied lambda, reporting status of network state
     */
    inner class ConnectivityCallback(private val updateLambda: (Map<String, Any>) -> Unit): ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            // The bandwidth values are the link estimates in kbps.
            mapOf(
                key(Key.DOWNSTREAM) to capabilities.linkDownstreamBandwidthKbps,
                key(Key.UPSTREAM) to capabilities.linkUpstreamBandwidthKbps
            ).also { bandwidthMap ->
                ConnectivityClassifier.getType(connectivityManager.activeNetworkInfo).also {
                    // The type map and the bandwidth map are merged, and bandwidth keys win on any
                    // collision.
                    updateLambda(it + bandwidthMap)
                }
            }
        }

        override fun onLost(network: Network) {
            // Replaces the whole map, so bandwidth figures from the previous network are dropped.
            updateLambda( mapOf(NetworkType.UNAVAILABLE) )
        }
    }

    override fun close() {
        // Exceptions are swallowed so close does not throw when initialize never set
        // connectivityManager or the callback was never registered.
        try {
            connectivityManager.unregisterNetworkCallback( connectivityCallback )
        } catch( e: Exception ){
            // IGNORE
        }
    }

    override fun initialize(application: Application) {
        (application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).also {
            connectivityManager = it
            connectivityManager.registerDefaultNetworkCallback( connectivityCallback )
        }
    }

    override fun getInfoMap(infoLevel: InfoLevel): Map<String, Any> {
        return infoMap
    }
}
