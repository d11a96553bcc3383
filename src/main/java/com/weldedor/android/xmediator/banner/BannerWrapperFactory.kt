/*
 * Builds a BannerWrapper around a newly created core Banner. The activity, test flag and verbose
 * flag are read from DIComponent at each call, and every wrapper it makes shares the one notifier.
 */
package com.weldedor.android.xmediator.banner

import com.drabenex.xmediator.core.api.Banner
import com.weldedor.android.xmediator.di.DIComponent

internal class BannerWrapperFactory(
    private val eventNotifier: BannerEventNotifier
) {
    fun create(placementId: String, size: Banner.Size): BannerWrapper {
        return BannerWrapper(
            eventNotifier,
            placementId,
            Banner.create(
                DIComponent.activityProvider.provide(),
                placementId,
                size,
                DIComponent.test,
                DIComponent.verbose
            )
        )
    }
}
