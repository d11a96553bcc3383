/*
 * Gathers adapter version strings from the host app's manifest meta-data into an in-memory map.
 * init must run before getAdapterVersions returns anything; until then, or if the package lookup
 * fails, the map is empty. getAdapterVersions logs the map and returns the live mutable instance,
 * so a later init shows through to holders of an earlier result.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class AdapterVersionsProvider(private val applicationContext: Context) {

    /**
     * Keys are full meta-data names and values are their strings. Repeated init calls overwrite
     * matching keys and never remove old ones.
     */
    private val adaptersVersion = mutableMapOf<String, String>()

    fun getAdapterVersions(): Map<String, String> {
        XMediatorLogger.info(Category.init) { "Adapter versions: $adaptersVersion" }
        return adaptersVersion
    }

    fun init() {
        try {
            val packageName = applicationContext.packageName
            val packageManager = applicationContext.packageManager
            val flags = PackageManager.GET_META_DATA
            val applicationInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getApplicationInfo(
                        packageName,
                        PackageManager.ApplicationInfoFlags.of(flags.toLong())
                    )
                } else {
                    packageManager.getApplicationInfo(packageName, flags)
                }

            // Only manifest meta-data keys with this prefix count as adapter versions. A value
            // that isn't a string is stored as an empty string. An app with no meta-data has none.
            val adapterKeys = applicationInfo.metaData?.keySet().orEmpty().filter {
                it.startsWith("com.drabenex.xmediator.mediation")
            }
            adapterKeys.forEach {
                adaptersVersion[it] = applicationInfo.metaData.getString(it, "")
            }

        } catch (e: PackageManager.NameNotFoundException) {
            // Only NameNotFoundException is caught. The map keeps whatever it held before.
            XMediatorLogger.error(Category.init) { "Failed to get adapter versions: $e" }
        }
    }
}
