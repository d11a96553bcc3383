/*
 * Creates interstitial wrappers, each backed by a new Interstitial built with the activity from
 * DIComponent's provider and its test and verbose flags. These are read on every create call, so
 * startWith must have run first, or the lateinit provider throws.
 */
package com.weldedor.android.xmediator.fullscreen

import com.drabenex.xmediator.core.api.Interstitial
import com.weldedor.android.xmediator.AutoLoadingFullscreenListener
import com.weldedor.android.xmediator.api.InterstitialAds
import com.weldedor.android.xmediator.di.DIComponent
import com.weldedor.android.xmediator.fullscreen.interstitial.InterstitialWrapper

internal class InterstitialFullscreenWrapperFactory(
   private val eventNotifier: FullscreenEventNotifier<InterstitialAds.Listener>
) : FullscreenWrapperFactory<Interstitial> {
    override fun create(
        placementId: String,
        autoLoadingFullscreenListener: AutoLoadingFullscreenListener
    ): FullscreenWrapper<Interstitial> {
        return InterstitialWrapper(
            placementId,
            autoLoadingFullscreenListener,
            eventNotifier,
            Interstitial.create(DIComponent.activityProvider.provide(), placementId, DIComponent.test, DIComponent.verbose)
        )
    }
}
