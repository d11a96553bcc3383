/*
 * Wraps one core app-open ad for calls from Unity; create must come first, as it sets the lateinit
 * ad and the relaying listener that every other member relies on.
 */
package com.drabenex.android.xmediator.unityproxy.appopen

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.android.xmediator.unityproxy.fullscreen.BackgroundFullscreenListener
import java.util.concurrent.Executor

/**
 * One app-open ad of the Unity side over the core's. create runs on the caller's thread, so it
 * throws there when the SDK is not started; load, show and destroy go through the main executor,
 * and each event reaches Unity through the background executor as a DTO.
 */
class AppOpen(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
) {
    /**
     * Before create, any use throws UninitializedPropertyAccessException; for load, show and
     * destroy it is thrown later, on the main thread, inside the posted block.
     */
    private lateinit var appOpen: com.drabenex.xmediator.core.api.AppOpen

    fun create(placementId: String, listener: UnityAppOpenListener) {
        appOpen = com.drabenex.xmediator.core.api.AppOpen.create(placementId)
        // Set before create returns, so it is in place before any later load runs.
        appOpen.listener = BackgroundFullscreenListener(listener, backgroundThreadExecutor)
    }

    fun destroy() = runOnUiThread { appOpen.destroy() }

    /**
     * Unlike load and show, this and isReady answer at once on the caller's thread, so a load
     * posted just before may not have started yet.
     */
    fun isAdSpaceCapped(adSpace: String) = appOpen.isAdSpaceCapped(adSpace)

    fun isReady() = appOpen.isReady

    fun load(customProperties: CustomPropertiesDto?) = runOnUiThread {
        if (customProperties != null) appOpen.load(customProperties.toCustomProperties()) else appOpen.load()
    }

    fun show(activity: Activity) = runOnUiThread { appOpen.show(activity) }

    fun show(activity: Activity, adSpace: String) = runOnUiThread { appOpen.show(activity, adSpace) }

    private fun runOnUiThread(block: () -> Unit) = mainThreadExecutor.execute { block() }
}
