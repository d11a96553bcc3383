/*
 * Public entry point for banner ads. It keeps one banner wrapper per placement id in a concurrent
 * map. The create call builds a placement and starts its first load; later create calls for the
 * same id are ignored. The load, getView, setAdSpace and isReady calls work only on placements
 * already created. Listeners are passed on to the event notifier. Manual reloading works only
 * while a feature toggle is on.
 */
package com.weldedor.android.xmediator.api

import android.view.View
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.banner.BannerEventNotifier
import com.weldedor.android.xmediator.banner.BannerWrapper
import com.weldedor.android.xmediator.banner.BannerWrapperFactory
import java.util.concurrent.ConcurrentHashMap

@Suppress("unused")
class BannerAds internal constructor(
    private val eventNotifier: BannerEventNotifier,
    private val bannerWrapperFactory: BannerWrapperFactory
) {
    interface Listener {
        fun onImpression(placementId: String, impressionData: ImpressionData)
        fun onClicked(placementId: String) = Unit
        fun onLoaded(placementId: String, loadResult: LoadResult) = Unit
    }

    /**
     * Keyed by placement id. No code in this class removes an entry, so a placement stays until
     * this object is gone.
     */
    private val ads: MutableMap<String, BannerWrapper> = ConcurrentHashMap()

    private fun placementIsCreated(placementId: String) = ads[placementId] != null

    fun addListener(listener: Listener) {
        XMediatorLogger.debug(Category.bannerAds) { "Called #addListener: $listener" }
        eventNotifier.addListener(listener)
    }

    fun removeListener(listener: Listener) {
        XMediatorLogger.debug(Category.bannerAds) { "Called #removeListener: $listener" }
        eventNotifier.removeListener(listener)
    }

    fun create(placementId: String, size: Banner.Size) {
        XMediatorLogger.info(Category.bannerAds) { "Creating with placementId $placementId, size: $size" }
        // A second create call for the same id returns early, even with a different size, and
        // leaves the existing banner as it was.
        if (placementIsCreated(placementId)) return

        val ad = bannerWrapperFactory.create(placementId, size)
        ad.load()
        // The wrapper is stored after its load has been started.
        ads[placementId] = ad
    }

    fun load(placementId: String) {
        // When the toggle is off the call is ignored, with no log and no warning.
        if (XMediatorToggles.isAllowBannerReloadingEnabled) {
            XMediatorLogger.info(Category.bannerAds) { "Manual load with placementId $placementId" }
            val ad = ads[placementId]
            if (ad == null) {
                XMediatorLogger.warning(Category.bannerAds) { "Can't load banner with placementId $placementId that was not requested" }
                return
            }
            ad.load()
        }
    }

    fun getView(placementId: String): View? {
        XMediatorLogger.debug(Category.bannerAds) { "Called #getView of banner with placementId $placementId" }
        val bannerWrapper = ads[placementId]
        // A missing placement only logs a warning; the method still returns null.
        if (bannerWrapper == null) {
            XMediatorLogger.warning(Category.bannerAds) { "Can't get view of banner with placementId $placementId that was not requested" }
        }
        return bannerWrapper?.view
    }

    /**
     * The ad space the placement's impressions are told with; a placement never created keeps none.
     */
    fun setAdSpace(placementId: String, adSpace: String?) {
        XMediatorLogger.debug(Category.bannerAds) { "Called #setAdSpace of banner with placementId $placementId: $adSpace" }
        ads[placementId]?.adSpace = adSpace
    }

    /**
     * Returns false both for a placement that was never created and for one whose banner is not
     * ready yet.
     */
    fun isReady(placementId: String): Boolean = ads[placementId]?.isReady ?: false
}

/**
 * Log category for every message this class writes.
 */
internal val Category.Companion.bannerAds: Category get() = Category("SI-BANNER")
