/*
 * Wraps another NetworkStatusMapperService and, when the MetaViaAdMob debug toggle is on, appends
 * one extra status entry for the Meta adapter used through AdMob mediation. The delegate runs
 * first, on the IO dispatcher, and the extra entry is built afterwards by reflection: it checks
 * that the adapter class loads, then reads two static version strings from BuildConfig classes. A
 * missing adapter class yields a MissingAdapter status without a reason, while other exceptions
 * yield one with a reason. A version that cannot be read becomes "Unknown" without failing the
 * whole entry.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.DebuggingSuite
import kotlinx.coroutines.withContext

class MetaViaAdMobNetworkStatusMapperService(
    private val networkStatusMapperService: NetworkStatusMapperService,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val isMetaViaAdMobDebugEnabled: () -> Boolean = {
        XMediatorToggles.isMetaViaAdMobDebugEnabled
    },
) : NetworkStatusMapperService {

    override suspend fun toNetworksStatus(partners: List<Partner>): List<NetworkStatus> =
        withContext(coroutineDispatchers.io) {
            val networkStatuses = networkStatusMapperService.toNetworksStatus(partners)

            // With the toggle off the delegate's list comes back unchanged; with it on the list
            // grows by exactly one element, so three partner statuses become four.
            if (isMetaViaAdMobDebugEnabled()) {
                networkStatuses + addMetaViaAdMobAdapter()
            } else {
                networkStatuses
            }
        }

    private fun addMetaViaAdMobAdapter(): NetworkStatus =
        try {
            // Used only to test that the adapter class can be loaded; the returned class is
            // discarded, and a ClassNotFoundException here goes to the first catch.
            Class.forName(ADMOB_META_ADAPTER_CLASSNAME)
            NetworkStatus.Successful(
                networkName = NETWORK_LABEL,
                partnerName = NETWORK_LABEL,
                version = getMetaSDKVersion(),
                adapter = getGoogleAdapterForMetaVersion(),
            )
        } catch (e: ClassNotFoundException) {
            XMediatorLogger.debug(Category.DebuggingSuite) {
                "MetaViaAdMob adapter not found. Message: ${e.message}"
            }
            NetworkStatus.MissingAdapter(
                networkName = NETWORK_LABEL,
                partnerName = NETWORK_LABEL,
            )
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.DebuggingSuite) {
                "MetaViaAdMob adapter retrieval error. Message: ${e.message}"
            }
            NetworkStatus.MissingAdapter(
                networkName = NETWORK_LABEL,
                partnerName = NETWORK_LABEL,
                reason = "Failed to retrieve adapter info.",
            )
        }

    private fun getGoogleAdapterForMetaVersion(): String =
        try {
            // Reads a public static field by reflection, hence the null receiver; a missing class
            // or field, or a null or non-String value, all land in the catch and give "Unknown".
            Class.forName(ADMOB_META_BUILD_CONFIG_CLASSNAME).getField(GOOGLE_ADAPTER_VERSION_FIELD).get(null) as String
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.DebuggingSuite) {
                "Failed to retrieve MetaViaAdMob adapter version. Message: ${e.message}"
            }
            "Unknown"
        }

    private fun getMetaSDKVersion(): String =
        try {
            // Same lookup as the adapter version, but against the Meta SDK's own BuildConfig and
            // its VERSION_NAME field.
            Class.forName(META_BUILD_CONFIG_CLASSNAME).getField(META_ADAPTER_VERSION_FIELD).get(null) as String
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.DebuggingSuite) {
                "Failed to retrieve MetaViaAdMob SDK version. Message: ${e.message}"
            }
            "Unknown"
        }

    private companion object {
        @Deprecated("This is a temp hard code of a Network that will be deprecated on the final release of the feature")
        private const val ADMOB_META_ADAPTER_CLASSNAME =
            "com.google.ads.mediation.facebook.FacebookMediationAdapter"

        @Deprecated("This is a temp hard code of a Network that will be deprecated on the final release of the feature")
        private const val ADMOB_META_BUILD_CONFIG_CLASSNAME =
            "com.google.ads.mediation.facebook.BuildConfig"

        @Deprecated("This is a temp hard code of a Network that will be deprecated on the final release of the feature")
        private const val META_BUILD_CONFIG_CLASSNAME =
            "com.facebook.ads.BuildConfig"

        @Deprecated("This is a temp hard code of a Network that will be deprecated on the final release of the feature")
        private const val GOOGLE_ADAPTER_VERSION_FIELD = "ADAPTER_VERSION"

        @Deprecated("This is a temp hard code of a Network that will be deprecated on the final release of the feature")
        private const val META_ADAPTER_VERSION_FIELD = "VERSION_NAME"

        @Deprecated("This is a temp hard code of a Network that will be deprecated on the final release of the feature")
        private const val NETWORK_LABEL = "MetaViaAdMob"
    }
}
