/*
 * Tracks the connection type on releases without NetworkCallback by listening for the
 * connectivity-change broadcast. The receiver reclassifies the active network on each broadcast
 * and writes the result into a companion field. getInfoMap returns that field as is, ignoring the
 * level. initialize registers the receiver and close unregisters it.
 */
package com.drabenex.android.xmediator.device_properties.device.network.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.NetworkType
import com.drabenex.android.xmediator.device_properties.domain.mapOf
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider

/**
 * Monitors the state of the device network.
 */
internal class NetworkProviderServiceLegacy : PropertyProvider {

    @Suppress("DEPRECATION")
    companion object {
        /**
         * Lives at companion level, so every instance and the nested receiver share one value; it
         * reads UNAVAILABLE until a broadcast has been handled.
         */
        var legacyConnectionType: Map<String, String> = mapOf(NetworkType.UNAVAILABLE)
    }

    private val receiver = NetworkReceiver()
    private lateinit var application: Application

    /**
     * Receive broadcast intent when connectivity state changes
     */
    class NetworkReceiver : BroadcastReceiver() {
        @Suppress("DEPRECATION")
        override fun onReceive(context: Context, intent: Intent) {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.also {
                // If the system service is not a ConnectivityManager, the previous value is kept.
                legacyConnectionType = ConnectivityClassifier.getType( it.activeNetworkInfo )
            }
        }
    }

    override fun close() {
        // Exceptions are swallowed so close does not throw when initialize never set application
        // or the receiver is not registered.
        try {
            application.unregisterReceiver(receiver)
        } catch( e: Exception ){
            // IGNORE
        }
    }

    override fun initialize(application: Application) {
        // Kept so that close can unregister from the same context.
        this.application = application
        application.registerReceiver(receiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    override fun getInfoMap(infoLevel: InfoLevel): Map<String, String> {
        return legacyConnectionType
    }
}
