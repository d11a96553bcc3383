/*
 * Fans ad events out to a set of listeners, posting every registration change and every dispatch
 * through one executor. Listener types extend FullscreenListener, and a reward event exists only
 * for notifiers typed with the rewarded listener.
 */
package com.weldedor.android.xmediator.fullscreen

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.api.FullscreenListener
import com.weldedor.android.xmediator.api.RewardedAds
import java.util.concurrent.Executor

internal class FullscreenEventNotifier<T: FullscreenListener>(
    private val executor: Executor = MainThreadExecutor()
) {

    /**
     * mutableSetOf keeps insertion order, so listeners are called in registration order and adding
     * the same one twice has no effect. It is internal so the reward extension below can iterate
     * it.
     */
    internal val listeners = mutableSetOf<T>()

    internal fun runOnMainThread(runnable: () -> Unit) {
        executor.execute { runnable() }
    }

    fun addListener(listener: T) {
        // Registration is queued too, so it is ordered with dispatches submitted through the same
        // executor.
        runOnMainThread {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: T) {
        runOnMainThread {
            listeners.remove(listener)
        }
    }

    fun onClicked(placementId: String) {
        runOnMainThread {
            listeners.forEach { it.onClicked(placementId) }
        }
    }

    fun onDismissed(placementId: String) {
        runOnMainThread {
            listeners.forEach { it.onDismissed(placementId) }
        }
    }

    fun onFailedToShow(placementId: String, showError: ShowError) {
        runOnMainThread {
            listeners.forEach { it.onFailedToShow(placementId, showError) }
        }
    }

    fun onLoaded(placementId: String, loadResult: LoadResult) {
        runOnMainThread {
            listeners.forEach { it.onLoaded(placementId, loadResult) }
        }
    }

    fun onShowed(placementId: String) {
        runOnMainThread {
            listeners.forEach { it.onShowed(placementId) }
        }
    }

    fun onImpression(impressionData: ImpressionData) {
        runOnMainThread {
            // The placement id is taken from the impression data itself.
            listeners.forEach { it.onImpression(impressionData.placementId, impressionData) }
        }
    }
}

/**
 * Because this is an extension on the rewarded-typed notifier, it cannot be called on an
 * interstitial notifier.
 */
internal fun FullscreenEventNotifier<RewardedAds.Listener>.onEarnedReward(placementId: String) {
    runOnMainThread {
        listeners.forEach { it.onEarnedReward(placementId) }
    }
}
