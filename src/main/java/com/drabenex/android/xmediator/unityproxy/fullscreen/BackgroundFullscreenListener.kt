/*
 * Relays one core full-screen ad's events to its Unity listener. Each callback only enqueues a
 * block and returns; the DTO conversion and the Unity call both happen later, on the executor's
 * thread. With the default single-thread executor, Unity code never holds the core's callback
 * thread, and events reach Unity in the order the core sent them.
 */
package com.drabenex.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.toPrebidResultDto
import com.drabenex.android.xmediator.unityproxy.rewarded.UnityRewardedListener
import com.drabenex.xmediator.core.api.AppOpen
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults
import com.drabenex.xmediator.core.api.entities.ShowError
import java.util.concurrent.Executor

/**
 * The core's listener of a full-screen ad made by a Unity proxy: each event, as a DTO, is handed to
 * the Unity side's listener through [backgroundThreadExecutor], off the main thread the core calls
 * back on. The reward reaches only a rewarded ad's listener.
 */
internal class BackgroundFullscreenListener(
    private val listener: UnityFullscreenListener,
    private val backgroundThreadExecutor: Executor
) : Interstitial.Listener, Rewarded.Listener, AppOpen.Listener {

    override fun onPrebiddingFinished(result: PrebiddingResults) = runOnBackgroundThread {
        // The array keeps the core's order of results.
        listener.onPrebiddingFinished(result.results.map { it.toPrebidResultDto() }.toTypedArray())
    }

    override fun onLoaded(loadResult: LoadResult) = runOnBackgroundThread {
        // The extras map is passed as the core gave it, beside the DTO.
        listener.onLoaded(LoadResultDto.from(loadResult), loadResult.extras)
    }

    override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) = runOnBackgroundThread {
        // A missing load result reaches Unity as null rather than as an empty DTO.
        listener.onFailedToLoad(loadError.toErrorDto(), loadResult?.let { LoadResultDto.from(it) })
    }

    override fun onShowed() = runOnBackgroundThread { listener.onShowed() }

    override fun onImpression(impressionData: ImpressionData) = runOnBackgroundThread {
        listener.onImpression(ImpressionDataDto.from(impressionData))
    }

    override fun onClicked() = runOnBackgroundThread { listener.onClicked() }

    override fun onFailedToShow(showError: ShowError) = runOnBackgroundThread { listener.onFailedToShow(showError.toDto()) }

    override fun onDismissed() = runOnBackgroundThread { listener.onDismissed() }

    /**
     * For interstitial and app-open listeners the cast gives null, so the block is still queued
     * but does nothing.
     */
    override fun onEarnedReward() = runOnBackgroundThread { (listener as? UnityRewardedListener)?.onEarnedReward() }

    /**
     * With the default executor, an exception from a conversion or from the Unity listener is
     * thrown on the executor's thread, not back into the core's callback.
     */
    private fun runOnBackgroundThread(block: () -> Unit) = backgroundThreadExecutor.execute { block() }
}
