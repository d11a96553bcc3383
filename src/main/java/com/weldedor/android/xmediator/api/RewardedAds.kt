package com.weldedor.android.xmediator.api

import android.app.Activity
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.fullscreen.FullscreenAds
import com.weldedor.android.xmediator.fullscreen.FullscreenEventNotifier

/**
 * Wraps the shared fullscreen machinery for rewarded ads. Show failures are both logged here and
 * forwarded to listeners through eventNotifier.
 */
class RewardedAds internal constructor(
    private val eventNotifier: FullscreenEventNotifier<Listener>,
    private val rewardedAds: FullscreenAds<Rewarded>,
) {

    /**
     * Adds the reward callback on top of the common fullscreen events. It is the only callback
     * this interface defines itself.
     */
    interface Listener : FullscreenListener {
        /**
         * This callback is triggered when the user can claim a reward.
         */
        fun onEarnedReward(placementId: String)
    }

    /**
     * This method checks if any ad is ready for the active ad unit.
     *
     * @return True if any ad is ready for the active ad unit, false otherwise.
     */
    fun isReady(): Boolean {
        XMediatorLogger.info(Category.rewardedAds) { "Is any rewarded ready" }
        return rewardedAds.isReady()
    }

    /**
     * This method checks if the ad corresponding to the specified placement is ready for the active ad unit.
     *
     * @param placementId Specified placement code.
     * @return True if the ad corresponding to the specified placement is ready for the active ad unit, otherwise false.
     */
    fun isReady(placementId: String): Boolean {
        XMediatorLogger.info(Category.rewardedAds) { "Is rewarded ready for placementId $placementId" }
        return rewardedAds.isReady(placementId)
    }

    /**
     * This method attempts to display any ad independently of the placement. If there is no ad available, it will not show anything.
     *
     * @param activity Activity used to display ad.
     */
    fun show(activity: Activity) {
        XMediatorLogger.info(Category.rewardedAds) { "Show any rewarded" }
        // With no placement given, any failure is logged and reported to listeners under
        // NO_PLACEMENT_ID.
        when (val result = rewardedAds.show(activity)) {
            is Either.Error -> {
                val showError = result.error
                logShowError(NO_PLACEMENT_ID, showError)
                // Listeners are told about show failures from here. The success branch notifies
                // nothing from this class.
                eventNotifier.onFailedToShow(NO_PLACEMENT_ID, showError)
            }
            is Either.Success -> {}
        }
    }

    /**
     * This method attempts to display the ad associated with the specified placement.
     *
     * @param placementId Specified placement code.
     * @param activity Activity used to display ad.
     */
    fun show(placementId: String, activity: Activity) {
        XMediatorLogger.info(Category.rewardedAds) { "Show rewarded for placementId $placementId" }
        // Same failure path as the placement-less show, but keyed by the caller's placementId so
        // listeners can tell which placement failed.
        when (val result = rewardedAds.show(placementId, activity)) {
            is Either.Error -> {
                val showError = result.error
                logShowError(placementId, showError)
                eventNotifier.onFailedToShow(placementId, showError)
            }
            is Either.Success -> {}
        }
    }

    /**
     * This method permits us to load an ad.
     *
     * @param placementId Specific placement to load an ad.
     */
    fun load(placementId: String) {
        XMediatorLogger.info(Category.rewardedAds) { "Load ad with placementId $placementId" }
        // Loading always needs a placement. There is no placement-less load.
        rewardedAds.load(placementId)
    }

    /**
     * This method allows us to add an ad event listener.
     *
     * @param listener Listener to add.
     */
    fun addListener(listener: Listener) {
        XMediatorLogger.debug(Category.rewardedAds) { "Called #addListener: $listener" }
        eventNotifier.addListener(listener)
    }

    /**
     * This method allows us to remove an ad event listener.
     *
     * @param listener Listener to remove.
     */
    fun removeListener(listener: Listener) {
        XMediatorLogger.debug(Category.rewardedAds) { "Called #removeListener: $listener" }
        eventNotifier.removeListener(listener)
    }

    // A show error caused by an ad still loading is only informational.
    private fun logShowError(placementId: String, showError: ShowError) {
        when (showError) {
            // NotRequested keeps warning level like any other error. Only Loading is downgraded.
            ShowError.NotRequested -> XMediatorLogger.warning(Category.rewardedAds) { "Show error for placementId $placementId: $showError" }
            ShowError.Loading -> XMediatorLogger.info(Category.rewardedAds) { "Show error for placementId $placementId: $showError" }
            else -> XMediatorLogger.warning(Category.rewardedAds) { "Show error for placementId $placementId: $showError" }
        }
    }

    companion object {
        /**
         * Deprecated so that any use of this key is flagged.
         */
        @Deprecated("Rewarded ads should be handled by placement.")
        private const val NO_PLACEMENT_ID = ""
    }
}

/**
 * Log category for this class. The getter builds a new Category on each access.
 */
private val Category.Companion.rewardedAds: Category
    get() = Category("SI-REWARDED")
