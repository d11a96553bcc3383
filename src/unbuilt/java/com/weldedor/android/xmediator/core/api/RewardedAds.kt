package com.weldedor.android.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.fullscreen.FullscreenAds
import com.weldedor.android.xmediator.core.fullscreen.FullscreenEventNotifier

// Log category for the rewarded API
private val Category.Companion.rewardedAds: Category
    get() = Category("RewardedAds")

/**
 * Facade over FullscreenAds<Rewarded>. Every failed show is both logged and passed to the
 * listeners through onFailedToShow, while a successful show notifies nobody from here.
 */
class RewardedAds internal constructor(
    private val eventNotifier: FullscreenEventNotifier<Listener>,
    private val rewardedAds: FullscreenAds<Rewarded>,
) {

    // Adds the reward callback to the shared fullscreen callbacks, so one listener receives both.
    interface Listener : FullscreenListener {
        /**
         * Called after a reward is earned.
         */
        fun onEarnedReward(placementId: String)
    }

    fun addListener(listener: Listener) {
        XMediatorLogger.debug(Category.rewardedAds) { "Called #addListener: $listener" }
        eventNotifier.addListener(listener)
    }

    @Suppress("unused")
    fun removeListener(listener: Listener) {
        XMediatorLogger.debug(Category.rewardedAds) { "Called #removeListener: $listener" }
        eventNotifier.removeListener(listener)
    }

    /**
     * Check if any rewarded is ready to be shown
     * @return true if there is at least one rewarded loaded, false otherwise
     */
    @Suppress("unused")
    fun isReady(): Boolean {
        // also() logs the answer and returns it unchanged.
        return rewardedAds.isReady().also {
            XMediatorLogger.info(Category.rewardedAds) { "Is any rewarded ready: $it" }
        }
    }

    /**
     * Check if the rewarded is ready to be shown
     * @return true if a rewarded is loaded for the placementId, false otherwise
     */
    @Suppress("unused")
    fun isReady(placementId: String): Boolean {
        return rewardedAds.isReady(placementId).also {
            XMediatorLogger.info(Category.rewardedAds) { "Is rewarded ready for placementId $placementId: $it" }
        }
    }

    /**
     * Start loading the rewarded ad for this placementId
     */
    @Suppress("unused")
    fun load(placementId: String) {
        XMediatorLogger.info(Category.rewardedAds) { "Load ad with placementId $placementId" }
        rewardedAds.load(placementId)
    }

    /**
     * Show any ready rewarded.
     *
     * Show errors are logged and reported to the listeners through onFailedToShow.
     */
    @Suppress("unused")
    fun show(activity: Activity) {
        XMediatorLogger.info(Category.rewardedAds) { "Show any rewarded" }
        // The result is checked right away. Errors are not thrown, so callers learn of a failure
        // only through the listeners and the log.
        when (val result = rewardedAds.show(activity)) {
            is Either.Error -> {
                // No placement was chosen, so the log and the listeners get an empty placementId.
                // A listener cannot tell which placement failed.
                logShowError("", result.error)
                eventNotifier.onFailedToShow(placementId = "", error = result.error)
            }
            is Either.Success -> {}
        }
    }

    /**
     * Show any ready rewarded with an adSpace.
     *
     * Show errors are logged and reported to the listeners through onFailedToShow.
     */
    @Suppress("unused")
    fun show(activity: Activity, adSpace: String) {
        XMediatorLogger.info(Category.rewardedAds) { "Show any rewarded with adSpace: $adSpace" }
        // adSpace goes only to the show call. The failure report still carries an empty
        // placementId.
        when (val result = rewardedAds.show(activity, adSpace)) {
            is Either.Error -> {
                logShowError("", result.error)
                eventNotifier.onFailedToShow(placementId = "", error = result.error)
            }
            is Either.Success -> {}
        }
    }

    /**
     * Show a ready rewarded for a placementId.
     *
     * Show errors are logged and reported to the listeners through onFailedToShow.
     */
    @Suppress("MemberVisibilityCanBePrivate", "unused")
    fun show(placementId: String, activity: Activity) {
        XMediatorLogger.info(Category.rewardedAds) { "Show rewarded for placementId $placementId" }
        when (val result = rewardedAds.show(placementId, activity)) {
            is Either.Error -> {
                // The failure is reported under the placementId that was asked for, so listeners
                // can match it to their own request.
                logShowError(placementId, result.error)
                eventNotifier.onFailedToShow(placementId = placementId, error = result.error)
            }
            is Either.Success -> {}
        }
    }

    /**
     * Show a ready rewarded for a placementId with an adSpace.
     *
     * Show errors are logged and reported to the listeners through onFailedToShow.
     */
    @Suppress("unused")
    fun show(placementId: String, activity: Activity, adSpace: String) {
        XMediatorLogger.info(Category.rewardedAds) { "Show rewarded for placementId $placementId with adSpace: $adSpace" }
        when (val result = rewardedAds.show(placementId, activity, adSpace)) {
            is Either.Error -> {
                logShowError(placementId, result.error)
                eventNotifier.onFailedToShow(placementId = placementId, error = result.error)
            }
            is Either.Success -> {}
        }
    }

    companion object {
        /**
         * Only Loading is logged at info level. NotRequested and every other error are logged as
         * warnings, so changing one branch leaves the others' levels unchanged.
         */
        private fun logShowError(placementId: String, error: ShowError) {
            when (error) {
                ShowError.NotRequested -> XMediatorLogger.warning(Category.rewardedAds) {
                    "Show error for placementId $placementId: $error"
                }
                ShowError.Loading -> XMediatorLogger.info(Category.rewardedAds) {
                    "Show error for placementId $placementId: $error"
                }
                else -> XMediatorLogger.warning(Category.rewardedAds) {
                    "Show error for placementId $placementId: $error"
                }
            }
        }
    }
}
