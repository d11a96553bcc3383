package com.weldedor.android.xmediator.di

import com.weldedor.android.xmediator.api.BannerAds
import com.weldedor.android.xmediator.banner.BannerEventNotifier
import com.weldedor.android.xmediator.banner.BannerWrapperFactory

/**
 * Process-wide holder. startWith must run before any wrapper factory's create, because those read
 * activityProvider, test and verbose from here.
 */
internal object DIComponent {
    fun provideBannerAds(): BannerAds {
        // The same notifier goes to BannerAds and to the wrapper factory, so events the wrappers
        // raise reach listeners registered through BannerAds.
        val bannerEventNotifier = BannerEventNotifier()
        return BannerAds(
            bannerEventNotifier,
            BannerWrapperFactory(bannerEventNotifier)
        )
    }

}
