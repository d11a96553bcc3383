package com.weldedor.android.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.fullscreen.FullscreenAds
import com.weldedor.android.xmediator.core.fullscreen.FullscreenEventNotifier

/**
 * Public entry point for interstitials: it delegates loading, readiness and showing to
 * FullscreenAds, and listener handling to the notifier.
 */
class InterstitialAds internal constructor(
    private val eventNotifier: FullscreenEventNotifier<Listener>,
    private val interstitialAds: FullscreenAds<Interstitial>
) {

    /**
     * See [FullscreenEventNotifier.addListener]
     */
    public fun addListener(listener: Listener) {
        logDebug { "Called #addListener: $listener" }
        eventNotifier.addListener(listener)
    }

    /**
     * See [FullscreenEventNotifier.removeListener]
     */
    public fun removeListener(listener: Listener) {
        logDebug { "Called #removeListener: $listener" }
        eventNotifier.removeListener(listener)
    }

    /**
     * Returns true if an [Interstitial] is ready to be shown for the given placement.
     *
     * @param placementId The placement identifier of the interstitial.
     *
     * @return True if the interstitial is ready for showing.
     */
    public fun isReady(placementId: String): Boolean =
        interstitialAds.isReady(placementId).also {
            // The log runs inside also, so the readiness value returned to the caller is
            // unchanged.
            logInfo { "Is interstitial ready for placementId $placementId: $it" }
        }

    /**
     * Returns true if any [Interstitial] is ready to be shown.
     *
     * @return True if there are any interstitials ready for showing.
     */
    public fun isReady(): Boolean =
        interstitialAds.isReady().also {
            logInfo { "Is any interstitial ready: $it" }
        }

    /**
     * Loads an interstitial with the provided placement Id.
     *
     * @param placementId The placement identifier of the interstitial.
     */
    public fun load(placementId: String) {
        logInfo { "Load ad with placementId $placementId" }
        interstitialAds.load(placementId)
    }

    /**
     * Shows any ready [Interstitial].
     *
     * @param activity The activity used to show the interstitial.
     */
    public fun show(activity: Activity) {
        logInfo { "Show any interstitial" }
        // Only failures are logged and passed to listeners here; a successful result triggers no
        // listener call from this class.
        interstitialAds.show(activity).let { result ->
            when (result) {
                is Either.Error -> {
                    val error = result.error
                    logShowError("", error)
                    // The any-placement show has no placement ID, so failures are logged and
                    // reported to listeners with an empty string as the placement.
                    eventNotifier.onFailedToShow("", error)
                }

                is Either.Success -> {}
            }
        }
    }

    /**
     * Shows any ready [Interstitial].
     *
     * @param activity The activity used to show the interstitial.
     * @param adSpace The ad space associated to the interstitial.
     */
    public fun show(activity: Activity, adSpace: String) {
        logInfo { "Show any interstitial with adSpace: $adSpace" }
        interstitialAds.show(activity, adSpace).let { result ->
            when (result) {
                is Either.Error -> {
                    val error = result.error
                    logShowError("", error)
                    // As in the one-argument show, a failure without a known placement is reported
                    // with an empty placement ID.
                    eventNotifier.onFailedToShow("", error)
                }

                is Either.Success -> {}
            }
        }
    }

    /**
     * Shows an [Interstitial] attached to the provided placement Id.
     *
     * @param placementId The placement identifier of the interstitial.
     * @param activity The activity used to show the interstitial.
     */
    public fun show(placementId: String, activity: Activity) {
        logInfo { "Show interstitial for placementId $placementId" }
        interstitialAds.show(placementId, activity).let { result ->
            when (result) {
                is Either.Error -> {
                    val error = result.error
                    logShowError(placementId, error)
                    eventNotifier.onFailedToShow(placementId, error)
                }

                is Either.Success -> {}
            }
        }
    }

    /**
     * Shows an [Interstitial] attached to the provided placement Id.
     *
     * @param placementId The placement identifier of the interstitial.
     * @param activity The activity used to show the interstitial.
     * @param adSpace The ad space associated to the interstitial.
     */
    public fun show(placementId: String, activity: Activity, adSpace: String) {
        logInfo { "Show interstitial for placementId $placementId with adSpace: $adSpace" }
        interstitialAds.show(placementId, activity, adSpace).let { result ->
            when (result) {
                is Either.Error -> {
                    val error = result.error
                    logShowError(placementId, error)
                    eventNotifier.onFailedToShow(placementId, error)
                }

                is Either.Success -> {}
            }
        }
    }

    /**
     * Declares no members of its own; it gives interstitial listeners a distinct type for this
     * notifier.
     */
    public interface Listener : FullscreenListener

    public companion object {
        /**
         * Kept in the companion so all instances share one log routine for show errors.
         */
        private fun logShowError(
            placementId: String,
            error: ShowError
        ) {
            // Loading is logged at info level; every other show error, including NotRequested, is
            // logged at warning level.
            when (error) {
                ShowError.Loading -> logInfo { "Show error for placementId $placementId: $error" }
                ShowError.NotRequested -> {
                    logWarning { "Show error for placementId $placementId: $error" }
                }

                else -> logWarning { "Show error for placementId $placementId: $error" }
            }
        }
    }
}

/**
 * The getter builds a new Category on every access, so each log call gets its own instance named
 * "InterstitialAds".
 */
private val Category.Companion.interstitialAds: Category
    get() = Category("InterstitialAds")

/**
 * The message is passed as a lambda rather than a string, so its template is not built at the call
 * site.
 */
private inline fun logDebug(noinline message: () -> String) =
    XMediatorLogger.debug(Category.interstitialAds, message)

private inline fun logInfo(noinline message: () -> String) =
    XMediatorLogger.info(Category.interstitialAds, message)

private inline fun logWarning(noinline message: () -> String) =
    XMediatorLogger.warning(Category.interstitialAds, message)
