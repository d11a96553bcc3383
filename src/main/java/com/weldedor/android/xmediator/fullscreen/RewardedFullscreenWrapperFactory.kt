/*
 * Creates rewarded wrappers: each gets a new Rewarded built from DIComponent's current activity
 * and flags, plus the placement id, the auto-loading listener and the notifier given to this
 * factory. DIComponent.startWith has to run before create.
 */
package com.weldedor.android.xmediator.fullscreen

import com.drabenex.xmediator.core.api.Rewarded
import com.weldedor.android.xmediator.AutoLoadingFullscreenListener
import com.weldedor.android.xmediator.api.RewardedAds
import com.weldedor.android.xmediator.di.DIComponent
import com.weldedor.android.xmediator.fullscreen.rewarded.RewardedWrapper

internal class RewardedFullscreenWrapperFactory(
   private val eventNotifier: FullscreenEventNotifier<RewardedAds.Listener>
) : FullscreenWrapperFactory<Rewarded> {
    override fun create(
        placementId: String,
        autoLoadingFullscreenListener: AutoLoadingFullscreenListener
    ): FullscreenWrapper<Rewarded> {
        return RewardedWrapper(
            placementId,
            autoLoadingFullscreenListener,
            eventNotifier,
            Rewarded.create(DIComponent.activityProvider.provide(), placementId, DIComponent.test, DIComponent.verbose)
        )
    }
}
