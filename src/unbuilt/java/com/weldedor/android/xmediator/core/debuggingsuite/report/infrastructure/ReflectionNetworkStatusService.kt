/*
 * Builds the debugging suite's list of adapter statuses and their versions. getNetworksStatus runs
 * on the IO dispatcher and passes one mutable list through the private helpers, which append
 * entries in place. Partners whose classname is a key of the manifest version map are reported
 * first. Partners without a manifest entry follow, with versions read by reflection from their
 * BuildConfig. A MetaViaAdMob entry comes last, and only when its toggle is on. Reflection
 * failures are caught per adapter, so one broken adapter becomes a MissingAdapter entry and does
 * not end the report.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.infrastructure.providers.AdapterVersionsProvider
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.PartnerRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService
import kotlinx.coroutines.withContext

@Suppress("TooGenericExceptionCaught")
internal class ReflectionNetworkStatusService(
    private val partnerRepository: PartnerRepository,
    private val adaptersVersionProvider: AdapterVersionsProvider,
    private val coroutineDispatchers: CoroutineDispatchers,
) : NetworkStatusService {

    @Suppress("MaxLineLength", "SwallowedException")
    override suspend fun getNetworksStatus(): List<NetworkStatus> = withContext(coroutineDispatchers.io) {
        val networkStatuses = mutableListOf<NetworkStatus>()
        // The list is filled in place, so entry order follows call order: manifest matches, then
        // reflected partners, then MetaViaAdMob.
        buildNetworkStatus(partnerRepository.partners, adaptersVersionProvider.getAdapterVersions(), networkStatuses)

        // The MetaViaAdMob entry does not depend on the partner repository; it is added or skipped
        // only by this toggle.
        if (XMediatorToggles.isMetaViaAdMobDebugEnabled) {
            addMetaViaAdMobAdapter(networkStatuses)
        }

        // Returns a copy so callers never see the working list.
        networkStatuses.toList()
    }

    private fun buildNetworkStatus(
        partners: List<Partner>,
        adaptersWithManifestMetadata: Map<String, String?>,
        networkStatuses: MutableList<NetworkStatus>
    ) {
        // The two filter passes split the partners into complementary groups, and each group keeps
        // the repository's order.
        partners.filter { it.classname in adaptersWithManifestMetadata }.forEach { partner ->
            val version = adaptersWithManifestMetadata[partner.classname]!!
            val partnerSdkVersion = version.substringBeforeLast(".")
            networkStatuses.add(NetworkStatus.Successful(partner.id, partner.name, partnerSdkVersion, version))
        }

        // Partners absent from the manifest map are probed through their BuildConfig instead.
        partners.filter { it.classname !in adaptersWithManifestMetadata }.forEach { partner ->
            networkStatuses.add(checkStatusBasedOnClassname(partner))
        }
    }

    /**
     * Always returns a status and never throws for the usual reflection failures, so one adapter
     * cannot abort the loop in buildNetworkStatus.
     */
    private fun checkStatusBasedOnClassname(partner: Partner): NetworkStatus {
        return try {
            // BuildConfig is looked up in the adapter class's package, so "a.b.Adapter" becomes
            // "a.b.BuildConfig".
            val clazz = Class.forName("${partner.classname.substringBeforeLast(".")}.BuildConfig")
            // get(null) reads a static field; if VERSION_NAME were an instance field, the
            // resulting NullPointerException is handled by the generic catch.
            val version = clazz.getField("VERSION_NAME").get(null) as String
            val partnerSdkVersion = version.substringBeforeLast(".")
            NetworkStatus.Successful(
                adapterId = partner.id,
                name = partner.name,
                partnerSdkVersion = partnerSdkVersion,
                adapterVersion = version
            )
        } catch (e: ClassNotFoundException) {
            // A missing BuildConfig class means the adapter is not bundled, so no cause is
            // attached.
            return NetworkStatus.MissingAdapter(
                adapterId = partner.id,
                name = partner.name,
            )
        } catch (e: Exception) {
            // A missing field or a non-String value marks only this adapter as missing, with a cause.
            return NetworkStatus.MissingAdapter(
                adapterId = partner.id,
                name = partner.name,
                cause = "Failed to retrieve adapter info."
            )
        }
    }

    @Suppress("MaxLineLength", "SwallowedException")
    private fun addMetaViaAdMobAdapter(networkStatuses: MutableList<NetworkStatus>) {
        try {
            // Fails with ClassNotFoundException when the adapter is not bundled
            Class.forName("com.google.ads.mediation.facebook.FacebookMediationAdapter")
            // Adapter and SDK versions are read from separate BuildConfig classes, so neither is
            // derived from the other.
            val facebookMediationAdapterBuildConfigClass = Class.forName("com.google.ads.mediation.facebook.BuildConfig")
            // ADAPTER_VERSION is read here, whereas other partners use VERSION_NAME.
            val adapterVersion = facebookMediationAdapterBuildConfigClass.getField("ADAPTER_VERSION").get(null) as String
            val facebookSdkBuildConfigClass = Class.forName("com.facebook.ads.BuildConfig")
            val facebookSdkVersion = facebookSdkBuildConfigClass.getField("VERSION_NAME").get(null) as String
            // Unlike partner entries, the SDK version is used as read, with no trailing segment
            // removed.
            networkStatuses.add(
                NetworkStatus.Successful(
                    adapterId = "MetaViaAdMob",
                    name = "MetaViaAdMob",
                    partnerSdkVersion = facebookSdkVersion,
                    adapterVersion = adapterVersion
                )
            )
        } catch (exception: ClassNotFoundException) {
            // Any of the three Class.forName calls can raise this, so a missing adapter or a
            // missing SDK both produce the same entry without a cause.
            networkStatuses.add(
                NetworkStatus.MissingAdapter(
                    adapterId = "MetaViaAdMob",
                    name = "MetaViaAdMob"
                )
            )
        } catch (exception: Exception) {
            // Any other reflection failure, such as a missing field, still reports the adapter as
            // missing but adds a cause.
            networkStatuses.add(
                NetworkStatus.MissingAdapter(
                    adapterId = "MetaViaAdMob",
                    name = "MetaViaAdMob",
                    cause = "Failed to retrieve adapter info."
                )
            )
        }
    }
}
