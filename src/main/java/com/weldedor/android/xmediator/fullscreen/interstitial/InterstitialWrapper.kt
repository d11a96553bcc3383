/*
 * Adapts an Interstitial from the mediation SDK to the FullscreenWrapper contract. Construction
 * installs a listener on the ad that sends each SDK callback to up to two places. The
 * AutoLoadingFullscreenListener gets load, load-failure, show-failure and dismissal signals. The
 * FullscreenEventNotifier gets app-facing events tagged with placementId. Load, readiness, show
 * and destroy calls pass straight through to the ad.
 */
package com.weldedor.android.xmediator.fullscreen.interstitial

import android.app.Activity
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.AutoLoadingFullscreenListener
import com.weldedor.android.xmediator.api.InterstitialAds
import com.weldedor.android.xmediator.fullscreen.FullscreenEventNotifier
import com.weldedor.android.xmediator.fullscreen.FullscreenWrapper

internal class InterstitialWrapper(
    placementId: String,
    autoLoadingFullscreenListener: AutoLoadingFullscreenListener,
    eventNotifier: FullscreenEventNotifier<InterstitialAds.Listener>,
    override val ad: Interstitial,
) : FullscreenWrapper<Interstitial> {

    /**
     * placementId, autoLoadingFullscreenListener and eventNotifier are plain constructor
     * parameters that only this listener object captures; they are not stored as properties.
     */
    init {
        ad.listener =
            object : Interstitial.Listener {
                override fun onLoaded(loadResult: LoadResult) {
                    autoLoadingFullscreenListener.onLoaded(loadResult)
                    eventNotifier.onLoaded(placementId, loadResult)
                }
                // Load failures reach only the auto-loading listener. Neither loadError nor
                // loadResult is passed on, and eventNotifier is not told.
                override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
                    autoLoadingFullscreenListener.onFailedToLoad()
                }
                override fun onFailedToShow(showError: ShowError) {
                    autoLoadingFullscreenListener.onFailedToShow()
                    eventNotifier.onFailedToShow(placementId, showError)
                }
                // Impressions go to the notifier without placementId, unlike its other calls.
                override fun onImpression(
                    impressionData: ImpressionData
                ) {
                    eventNotifier.onImpression(impressionData)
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
     * These members keep no state of their own and delegate directly to ad, so isReady always
     * reflects the SDK ad.
     */
    override fun load() = ad.load()

    override val isReady get() = ad.isReady

    override fun show(activity: Activity) = ad.show(activity)

    override fun destroy() = ad.destroy()
}
