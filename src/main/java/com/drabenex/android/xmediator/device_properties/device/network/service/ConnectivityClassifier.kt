/*
 * Turns a NetworkInfo into a one-entry map naming a NetworkType, and is shared by both network
 * services. getType picks a branch from the connection type. For mobile data it hands off to
 * getSubType, which buckets the radio technology into a generation.
 */
package com.drabenex.android.xmediator.device_properties.device.network.service

import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.drabenex.android.xmediator.device_properties.domain.NetworkType
import com.drabenex.android.xmediator.device_properties.domain.mapOf

object ConnectivityClassifier {
    /**
     * Takes the telephony network-type code from NetworkInfo.subtype. Unlisted codes, including 19
     * and anything above 20, fall through to MOBILE_UNKNOWN. For example, 13 gives MOBILE_4G and
     * 15 gives MOBILE_3G.
     */
    private fun getSubType(subType: Int): NetworkType {
        return when (subType) {
            0 -> NetworkType.MOBILE_UNKNOWN
            1 -> NetworkType.MOBILE_2G // GPRS
            2 -> NetworkType.MOBILE_2G // EDGE
            3 -> NetworkType.MOBILE_3G // UMTS
            4 -> NetworkType.MOBILE_2G // CDMA
            5 -> NetworkType.MOBILE_2G // EVDO_0
            6 -> NetworkType.MOBILE_2G // EVDO_A
            7 -> NetworkType.MOBILE_2G // 1xRTT
            8 -> NetworkType.MOBILE_3G // HSDPA
            9 -> NetworkType.MOBILE_3G // HSUPA
            10 -> NetworkType.MOBILE_3G // HSPA
            11 -> NetworkType.MOBILE_2G // IDEN
            12 -> NetworkType.MOBILE_2G // EVDO_B
            13 -> NetworkType.MOBILE_4G // LTE
            14 -> NetworkType.MOBILE_2G // EHRPD
            15 -> NetworkType.MOBILE_3G // HSPAP
            16 -> NetworkType.MOBILE_2G // GSM
            17 -> NetworkType.MOBILE_3G //TD_SCDMA
            // IWLAN arrives under a mobile connection type, yet it is reported as WIFI.
            18 -> NetworkType.WIFI // IWLAN
            20 -> NetworkType.MOBILE_5G //NR
            else -> NetworkType.MOBILE_UNKNOWN
        }
    }

    fun getType(networkInfo: NetworkInfo?): Map<String, String> {
        return when (networkInfo) {
            // A null NetworkInfo means there is no active network.
            null -> mapOf(NetworkType.UNAVAILABLE)
            else -> {
                when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> mapOf(NetworkType.WIFI)
                    // Only mobile connections are split by subtype; every type other than Wi-Fi
                    // and mobile ends in MOBILE_UNKNOWN below.
                    ConnectivityManager.TYPE_MOBILE -> mapOf(getSubType(networkInfo.subtype))
                    else -> mapOf(NetworkType.MOBILE_UNKNOWN)
                }
            }
        }
    }
}
