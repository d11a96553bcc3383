/*
 * Wraps one core rewarded ad for calls from Unity; create sets the lateinit ad and attaches the
 * relaying listener, which is also the path by which the reward reaches a UnityRewardedListener.
 * Every other member depends on create having run.
 */
package com.drabenex.android.xmediator.unityproxy.rewarded

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.android.xmediator.unityproxy.fullscreen.BackgroundFullscreenListener
import java.util.concurrent.Executor

/**
 * One rewarded ad of the Unity side over the core's. create runs on the caller's thread, so it
 * throws there when the SDK is not started; load, show and destroy go through the main executor,
 * and each event reaches Unity through the background executor as a DTO.
 */
class Rewarded(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
) {
    /**
     * Only create assigns it; a posted load, show or destroy that runs before create fails on the
     * main thread with UninitializedPropertyAccessException.
     */
    private lateinit var rewarded: com.drabenex.xmediator.core.api.Rewarded

    /**
     * Networks load the ad with [activity], as the core's Rewarded.create takes it.
     */
    fun create(activity: Activity, placementId: String, test: Boolean, verbose: Boolean, listener: UnityRewardedListener) {
        rewarded = com.drabenex.xmediator.core.api.Rewarded.create(activity, placementId, test, verbose)
        // The listener passed in is a UnityRewardedListener, so the relay's cast succeeds and
        // onEarnedReward is delivered.
        rewarded.listener = BackgroundFullscreenListener(listener, backgroundThreadExecutor)
    }

    fun destroy() = runOnUiThread { rewarded.destroy() }

    /**
     * The core's rewarded ad of this version caps no ad space.
     */
    fun isAdSpaceCapped(adSpace: String) = false

    /**
     * Read directly on the caller's thread, not queued, so it reflects the state before any
     * pending load or show.
     */
    fun isReady() = rewarded.isReady

    fun load(customProperties: CustomPropertiesDto?) = runOnUiThread {
        if (customProperties != null) rewarded.load(customProperties.toCustomProperties()) else rewarded.load()
    }

    fun show(activity: Activity) = runOnUiThread { rewarded.show(activity) }

    /**
     * The core's rewarded ad of this version takes no ad space, so the ad is shown as without one.
     */
    fun show(activity: Activity, adSpace: String) = runOnUiThread { rewarded.show(activity) }

    private fun runOnUiThread(block: () -> Unit) = mainThreadExecutor.execute { block() }
}
