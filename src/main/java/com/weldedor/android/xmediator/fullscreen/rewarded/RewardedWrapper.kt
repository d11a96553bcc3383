/*
 * Adapts a Rewarded ad from the mediation SDK to the FullscreenWrapper contract, routing callbacks
 * like the interstitial wrapper plus a reward callback. Construction installs a listener on the
 * ad. Lifecycle signals for loaded, failed to load, failed to show and dismissed go to the
 * AutoLoadingFullscreenListener. App-facing events, most of them tagged with placementId, go to
 * the FullscreenEventNotifier. Load, readiness, show and destroy pass straight through to the ad.
 */
package com.weldedor.android.xmediator.fullscreen.rewarded

import android.app.Activity
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.AutoLoadingFullscreenListener
import com.weldedor.android.xmediator.api.RewardedAds
import com.weldedor.android.xmediator.fullscreen.FullscreenEventNotifier
import com.weldedor.android.xmediator.fullscreen.FullscreenWrapper
import com.weldedor.android.xmediator.fullscreen.onEarnedReward

internal class RewardedWrapper(
    placementId: String,
    autoLoadingFullscreenListener: AutoLoadingFullscreenListener,
    eventNotifier: FullscreenEventNotifier<RewardedAds.Listener>,
    override val ad: Rewarded,
) : FullscreenWrapper<Rewarded> {

    init {
        ad.listener =
            object : Rewarded.Listener {
                // Where both listeners are called, the auto-loading listener runs first and the
                // notifier second. The same order holds for show failure and dismissal.
                override fun onLoaded(loadResult: LoadResult) {
                    autoLoadingFullscreenListener.onLoaded(loadResult)
                    eventNotifier.onLoaded(placementId, loadResult)
                }
                // Only the auto-loading listener hears about load failures; the error and any
                // partial result are dropped here.
                override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
                    autoLoadingFullscreenListener.onFailedToLoad()
                }
                override fun onFailedToShow(showError: ShowError) {
                    autoLoadingFullscreenListener.onFailedToShow()
                    eventNotifier.onFailedToShow(placementId, showError)
                }
                override fun onImpression(
                    impressionData: ImpressionData
                ) {
                    // The impression is forwarded without the placement id.
                    eventNotifier.onImpression(impressionData)
                }
                // onEarnedReward is an imported extension on FullscreenEventNotifier. It is called
                // with placementId, so reward events carry the placement like show and click
                // events do.
                override fun onEarnedReward() {
                    eventNotifier.onEarnedReward(placementId)
                }
                override fun onShowed() {
                    eventNotifier.onShowed(placementId)
                }
                override fun onDismissed() {
                    autoLoadingFullscreenListener.onDismissed()
                    eventNotifier.onDismissed(placementId)
                }
                override fun onClicked() {
                    eventNotifier.onClicked(placementId)
                }
            }
    }

    /**
     * These members hold no state and delegate directly to ad.
     */
    override fun load() = ad.load()

    override val isReady get() = ad.isReady

    override fun show(activity: Activity) = ad.show(activity)

    override fun destroy() = ad.destroy()
}
