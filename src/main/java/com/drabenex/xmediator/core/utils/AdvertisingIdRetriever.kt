package com.drabenex.xmediator.core.utils

import android.content.Context
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdvertisingIdRetriever {

    /**
     * Never throws an Exception: returns an empty string when tracking is limited, the ID is null
     * or the lookup fails.
     */
    suspend fun retrieveAdvertisingId(context: Context): String {
        return withContext(Dispatchers.IO) { // Switch to the IO dispatcher for the blocking lookup
            val result = try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                // LAT is true if the user has limited ad tracking. We want the ID otherwise.
                if (adInfo.isLimitAdTrackingEnabled) "" else adInfo.id ?: ""
            } catch (e: Exception) {
                log { "Could not get advertising ID" }
                ""
            }
            // Logged on both the success and the failure path.
            log { "Advertising ID retrieval finished" }
            result
        }
    }

    private fun log(message: () -> String) {
        XMediatorLogger.debug(category = Category.init) {
            "AdvertisingIdRetriever: ${message()}"
        }
    }
}
