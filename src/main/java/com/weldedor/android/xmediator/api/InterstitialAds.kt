package com.weldedor.android.xmediator.api

import android.app.Activity
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.fullscreen.FullscreenAds
import com.weldedor.android.xmediator.fullscreen.FullscreenEventNotifier

/**
 * Public interstitial facade that logs each call and delegates to FullscreenAds; show failures
 * come back as values and are forwarded to listeners through eventNotifier.
 */
class InterstitialAds internal constructor(
    private val eventNotifier: FullscreenEventNotifier<InterstitialAds.Listener>,
    private val interstitialAds: FullscreenAds<Interstitial>
) {

    interface Listener : FullscreenListener

    private companion object {
        /**
         * Placement ID passed to logs and listeners when show(activity) fails, because that
         * overload names no placement.
         */
        @Deprecated(message = "This is only for migration purposes. We will remove this property in next versions.")
        const val NO_PLACEMENT_ID = ""
    }

    /**
     * Adds a listener to the InterstitialAds instance, which will be notified of events related to interstitial ads.
     */
    fun addListener(listener: Listener) {
        XMediatorLogger.debug(Category.interstitialAds) { "Called #addListener: $listener" }
        eventNotifier.addListener(listener)
    }

    /**
     * Removes a listener from the InterstitialAds instance, so it will no longer be notified of events related to interstitial ads.
     */
    fun removeListener(listener: Listener) {
        XMediatorLogger.debug(Category.interstitialAds) { "Called #removeListener: $listener" }
        eventNotifier.removeListener(listener)
    }

    /**
     * Loads an interstitial ad.
     *
     * @param placementId The ID of the placement for the interstitial ad.
     */
    fun load(placementId: String) {
        XMediatorLogger.info(Category.interstitialAds) { "Load ad with placementId $placementId" }
        interstitialAds.load(placementId)
    }

    /**
     * Asks about no specific placement, unlike isReady(placementId).
     */
    fun isReady(): Boolean {
        XMediatorLogger.info(Category.interstitialAds) { "Is any interstitial ready" }
        return interstitialAds.isReady()
    }

    /**
     * Checks whether an interstitial ad is loaded and ready to be displayed.
     *
     * @param placementId The ID of the placement for the interstitial ad.
     * @return `true` if the ad is ready to be shown, `false` otherwise.
     */
    fun isReady(placementId: String): Boolean {
        XMediatorLogger.info(Category.interstitialAds) { "Is interstitial ready for placementId $placementId" }
        return interstitialAds.isReady(placementId)
    }

    /**
     * Shows a previously loaded interstitial ad to the user.
     *
     * @param activity The context for displaying the ad.
     */
    fun show(activity: Activity) {
        XMediatorLogger.info(Category.interstitialAds) { "Show any interstitial" }
        // Show failures are returned as Either, not thrown; an Error is both logged and sent to
        // listeners' onFailedToShow, while Success needs nothing here.
        when (val result = interstitialAds.show(activity)) {
            is Either.Error -> {
                logShowError(NO_PLACEMENT_ID, result.error)
                eventNotifier.onFailedToShow(NO_PLACEMENT_ID, result.error)
            }
            is Either.Success -> {}
        }
    }

    fun show(placementId: String, activity: Activity) {
        XMediatorLogger.info(Category.interstitialAds) { "Show interstitial for placementId $placementId" }
        when (val result = interstitialAds.show(placementId, activity)) {
            is Either.Error -> {
                logShowError(placementId, result.error)
                eventNotifier.onFailedToShow(placementId, result.error)
            }
            is Either.Success -> {}
        }
    }

    private fun logShowError(placementId: String, showError: ShowError) {
        // Only Loading is logged at info level; NotRequested and every other error are logged at
        // warning.
        when (showError) {
            ShowError.NotRequested -> XMediatorLogger.warning(Category.interstitialAds) { "Show error for placementId $placementId: $showError" }
            ShowError.Loading -> XMediatorLogger.info(Category.interstitialAds) { "Show error for placementId $placementId: $showError" }
            else -> XMediatorLogger.warning(Category.interstitialAds) { "Show error for placementId $placementId: $showError" }
        }
    }
}

/**
 * Builds a new Category on each access; the tag groups all interstitial facade log lines.
 */
internal val Category.Companion.interstitialAds: Category
    get() = Category("SI-INTERSTITIAL")
