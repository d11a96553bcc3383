/*
 * Wraps one core interstitial for calls from Unity; create sets the lateinit ad and attaches the
 * listener that relays events, and the other members only act on that ad. Both executors are
 * constructor parameters, defaulting to the shared main and callback executors.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.android.xmediator.unityproxy.fullscreen.BackgroundFullscreenListener
import java.util.concurrent.Executor

/**
 * One interstitial of the Unity side over the core's. create runs on the caller's thread, so it
 * throws there when the SDK is not started; load, show and destroy go through the main executor,
 * and each event reaches Unity through the background executor as a DTO.
 */
class Interstitial(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
) {
    /**
     * Read inside posted blocks, so a load, show or destroy before create throws
     * UninitializedPropertyAccessException on the main thread rather than at the caller.
     */
    private lateinit var interstitial: com.drabenex.xmediator.core.api.Interstitial

    /**
     * Networks load the ad with [activity], as the core's Interstitial.create takes it.
     */
    fun create(activity: Activity, placementId: String, test: Boolean, verbose: Boolean, listener: UnityInterstitialListener) {
        interstitial = com.drabenex.xmediator.core.api.Interstitial.create(activity, placementId, test, verbose)
        interstitial.listener = BackgroundFullscreenListener(listener, backgroundThreadExecutor)
    }

    fun destroy() = runOnUiThread { interstitial.destroy() }

    /**
     * Answers synchronously on the caller's thread, outside the main executor, so it cannot see
     * the effect of a show or load still queued.
     */
    fun isAdSpaceCapped(adSpace: String) = interstitial.isAdSpaceCapped(adSpace)

    fun isReady() = interstitial.isReady

    /**
     * A null DTO falls back to the core's no-argument load.
     */
    fun load(customProperties: CustomPropertiesDto?) = runOnUiThread {
        if (customProperties != null) interstitial.load(customProperties.toCustomProperties()) else interstitial.load()
    }

    fun show(activity: Activity) = runOnUiThread { interstitial.show(activity) }

    fun show(activity: Activity, adSpace: String) = runOnUiThread { interstitial.show(activity, adSpace) }

    private fun runOnUiThread(block: () -> Unit) = mainThreadExecutor.execute { block() }
}
