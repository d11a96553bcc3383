/*
 * Adapts one core Banner to the placement-tagged BannerAds events. On construction it replaces the
 * banner's listener with one that forwards clicks, impressions and successful loads to the shared
 * notifier, tagged with this wrapper's placementId. The remaining members pass straight through to
 * the banner.
 */
package com.weldedor.android.xmediator.banner

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult

internal class BannerWrapper(
    private val eventNotifier: BannerEventNotifier,
    private val placementId: String,
    private val banner: Banner
) {
    init {
        banner.listener =
            object : Banner.Listener {
                override fun onClicked() {
                    eventNotifier.onClicked(placementId)
                }

                override fun onImpression(impressionData: ImpressionData) {
                    eventNotifier.onImpression(placementId, impressionData)
                }

                override fun onLoaded(loadResult: LoadResult) {
                    eventNotifier.onLoaded(placementId, loadResult)
                }

                // Load failures stop here, so BannerAds listeners only ever hear about successful
                // loads.
                override fun onFailedToLoad(
                    loadError: LoadError,
                    loadResult: LoadResult?
                ) = Unit
            }
    }

    val view get() = banner.view
    val isReady get() = banner.isReady
    var adSpace by banner::adSpace
    fun load() = banner.load()
}
