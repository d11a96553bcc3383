/*
 * Reports, for the debugging suite, which adapters reached through the Helium mediation network
 * are integrated. provideFor moves to the background dispatcher and returns an empty list when the
 * toggle is off or no Helium network is listed. Otherwise it builds one status per known adapter.
 * Each adapter is detected by loading its class reflectively, and its version is read from a
 * static String field on that package's BuildConfig class. A second toggle decides whether the
 * Meta Audience adapter is checked alongside the Chartboost and Google bidding adapters.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus

import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.DebuggingSuite
import com.weldedor.android.xmediator.core.internal.CoroutineDispatchers
import com.weldedor.android.xmediator.core.internal.MediationNetwork
import com.weldedor.android.xmediator.core.internal.ThrowableFormatting
import kotlinx.coroutines.withContext

internal class HeliumAdaptersNetworkStatusProvider(
    private val coroutineDispatchers: CoroutineDispatchers
) : NetworkStatusProvider {
    override suspend fun provideFor(
        networks: List<MediationNetwork>
    ): List<NetworkStatus> = withContext(coroutineDispatchers.backgroundDispatcher.value) {
        // The toggle is checked first, so the network list is not scanned while the feature is
        // off.
        when {
            !XMediatorToggles.debuggingSuiteHeliumAdapters -> emptyList()
            !networks.containsHelium() -> emptyList()
            else -> findChartboostAdapters()
        }
    }

    private fun List<MediationNetwork>.containsHelium(): Boolean {
        // A network matches by class-name substring or by exact name, and an empty list never
        // matches.
        return any { it.className.contains("XMediatorHeliumMediationNetwork") || it.name == "chartboost_mediation" }
    }

    /**
     * Neither branch throws an Exception, because findChartboostAdapter catches its own failures,
     * so the result always holds one entry per listed adapter.
     */
    private fun findChartboostAdapters(): List<NetworkStatus> {
        return when {
            // When the toggle is true the result has three entries with Meta last, and when it is
            // false it has two.
            XMediatorToggles.isDebuggingSuiteHeliumMetaAdapterEnabled -> listOf(
                findChartboostAdapter(
                    adapterName = "ChartboostViaHelium",
                    packageName = "com.chartboost.mediation.chartboostadapter",
                    className = "ChartboostAdapter",
                    versionFieldName = "CHARTBOOST_MEDIATION_CHARTBOOST_ADAPTER_VERSION"
                ),
                findChartboostAdapter(
                    adapterName = "GoogleBiddingViaHelium",
                    packageName = "com.chartboost.mediation.googlebiddingadapter",
                    className = "GoogleBiddingAdapter",
                    versionFieldName = "CHARTBOOST_MEDIATION_GOOGLE_BIDDING_ADAPTER_VERSION"
                ),
                findChartboostAdapter(
                    adapterName = "MetaAudienceViaHelium",
                    packageName = "com.chartboost.mediation.metaaudiencenetworkadapter",
                    className = "MetaAudienceNetworkAdapter",
                    versionFieldName = "CHARTBOOST_MEDIATION_META_AUDIENCE_NETWORK_ADAPTER_VERSION"
                )
            )
            else -> listOf(
                findChartboostAdapter(
                    adapterName = "ChartboostViaHelium",
                    packageName = "com.chartboost.mediation.chartboostadapter",
                    className = "ChartboostAdapter",
                    versionFieldName = "CHARTBOOST_MEDIATION_CHARTBOOST_ADAPTER_VERSION"
                ),
                findChartboostAdapter(
                    adapterName = "GoogleBiddingViaHelium",
                    packageName = "com.chartboost.mediation.googlebiddingadapter",
                    className = "GoogleBiddingAdapter",
                    versionFieldName = "CHARTBOOST_MEDIATION_GOOGLE_BIDDING_ADAPTER_VERSION"
                )
            )
        }
    }

    private companion object {
        fun findChartboostAdapter(
            adapterName: String,
            packageName: String,
            className: String,
            versionFieldName: String
        ): NetworkStatus {
            return try {
                // Presence of the adapter class tells whether the adapter is integrated
                Class.forName("$packageName.$className")

                // This is reached only after the class loaded, and a version failure leaves the
                // status Successful with "Unknown", because getBuildConfigField handles its own
                // errors.
                val version = getBuildConfigField(
                    adapterName = adapterName,
                    packageName = packageName,
                    fieldName = versionFieldName
                )

                // adapterName fills both name arguments, and the version fills both version
                // arguments.
                NetworkStatus.Successful(adapterName, adapterName, version, version)
            } catch (e: ClassNotFoundException) {
                // An absent adapter is an expected case, so it is logged only at debug level.
                XMediatorLogger.debug(category = Category.DebuggingSuite) { "$adapterName adapter not found. Message: ${e.message}" }
                NetworkStatus.MissingAdapter(adapterName, adapterName)
            } catch (e: Exception) {
                XMediatorLogger.warning(category = Category.DebuggingSuite) {
                    val builder = StringBuilder().append(adapterName).append(" adapter retrieval error. Message: ")
                    ThrowableFormatting.appendMessage(e, builder)
                }
                // Other failures are still reported as missing, but with a reason attached.
                NetworkStatus.MissingAdapter(adapterName, adapterName, "Failed to retrieve adapter info.")
            }
        }

        fun getBuildConfigField(
            adapterName: String,
            packageName: String,
            fieldName: String
        ): String {
            return try {
                // For example, the Chartboost adapter resolves
                // com.chartboost.mediation.chartboostadapter.BuildConfig.
                val buildConfigClass = Class.forName("$packageName.BuildConfig")

                // Field.get(null) only works for static fields, and a null or non-String value
                // fails the cast.
                buildConfigClass.getField(fieldName)[null] as String
            } catch (e: Exception) {
                XMediatorLogger.warning(category = Category.DebuggingSuite) {
                    val builder = StringBuilder("Failed to retrieve ").append(adapterName).append(" SDK version. Message: ")
                    ThrowableFormatting.appendMessage(e, builder)
                }
                "Unknown"
            }
        }
    }
}
