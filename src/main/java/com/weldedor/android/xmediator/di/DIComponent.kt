/*
 * Holds process-wide setup and builds the public ad entry points. startWith must run first: it
 * assigns the activity provider and the test and verbose flags that the fullscreen wrapper
 * factories read each time they create an ad. Each provide call wires a fresh event notifier into
 * both the returned facade and the factory beneath it, so every call yields objects with their own
 * independent state.
 */
package com.weldedor.android.xmediator.di

import android.app.Activity
import com.weldedor.android.xmediator.AutoLoadingAdFactory
import com.weldedor.android.xmediator.api.BannerAds
import com.weldedor.android.xmediator.api.InterstitialAds
import com.weldedor.android.xmediator.api.RewardedAds
import com.weldedor.android.xmediator.banner.BannerEventNotifier
import com.weldedor.android.xmediator.banner.BannerWrapperFactory
import com.weldedor.android.xmediator.fullscreen.FullscreenAds
import com.weldedor.android.xmediator.fullscreen.FullscreenEventNotifier
import com.weldedor.android.xmediator.fullscreen.InterstitialFullscreenWrapperFactory
import com.weldedor.android.xmediator.fullscreen.RewardedFullscreenWrapperFactory
import com.weldedor.android.xmediator.core.context.DefaultActivityProvider
import com.weldedor.android.xmediator.core.context.MediationActivityProvider
import com.weldedor.android.xmediator.core.context.ToggleableActivityProvider

internal object DIComponent {
    fun disableDefaultActivity() {
        // The isInitialized check lets this be called before startWith; reading the unset lateinit
        // property would throw.
        if (::activityProvider.isInitialized) {
            activityProvider.removeDefaultActivity()
        }
    }

    internal lateinit var activityProvider: ToggleableActivityProvider

    internal var test: Boolean = false

    internal var verbose: Boolean = false

    fun startWith(activity: Activity, test: Boolean, verbose: Boolean) {
        // Calling startWith again replaces the provider and flags, so ads created afterwards use
        // the new values while ads already created keep the activity they were given.
        activityProvider = ToggleableActivityProvider(
            MediationActivityProvider(),
            DefaultActivityProvider(activity)
        )
        this.test = test
        this.verbose = verbose
    }

    fun provideInterstitialAds(): InterstitialAds {
        // The same notifier instance goes to both the facade and the wrapper factory, linking the
        // two.
        val eventNotifier = FullscreenEventNotifier<InterstitialAds.Listener>()
        return InterstitialAds(
            eventNotifier,
            FullscreenAds(
                AutoLoadingAdFactory(
                    InterstitialFullscreenWrapperFactory(eventNotifier)
                )
            )
        )
    }

    fun provideRewardedAds(): RewardedAds {
        val eventNotifier = FullscreenEventNotifier<RewardedAds.Listener>()
        return RewardedAds(
            eventNotifier,
            FullscreenAds(
                AutoLoadingAdFactory(
                    RewardedFullscreenWrapperFactory(eventNotifier)
                )
            )
        )
    }

    fun provideBannerAds(): BannerAds {
        val bannerEventNotifier = BannerEventNotifier()
        return BannerAds(
            bannerEventNotifier,
            BannerWrapperFactory(bannerEventNotifier)
        )
    }
}
