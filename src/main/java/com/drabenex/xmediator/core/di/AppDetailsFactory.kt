/*
 * Assembles AppDetails from DIComponent values plus fixed platform and SDK version strings.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.core.AppDetails

internal object AppDetailsFactory {
    /**
     * If adaptersVersionProvider is null, or returns null, orEmpty turns the adapter versions into
     * an empty collection.
     */
    operator fun invoke(): AppDetails = AppDetails(
        appKey = DIComponent.appKey,
        platform = "android",
        sdkVersion = "1.31.0",
        packageName = DIComponent.bundleId,
        appVersion = DIComponent.appVersion,
        clientVersion = DIComponent.clientVersion,
        adaptersVersions = DIComponent.adaptersVersionProvider?.getAdapterVersions().orEmpty()
    )
}
