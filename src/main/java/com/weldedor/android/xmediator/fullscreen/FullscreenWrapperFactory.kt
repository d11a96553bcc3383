/*
 * Builds a fullscreen wrapper for one placement id, attaching the supplied auto-loading listener.
 */
package com.weldedor.android.xmediator.fullscreen

import com.weldedor.android.xmediator.AutoLoadingFullscreenListener

internal interface FullscreenWrapperFactory<T> {
    fun create(
        placementId: String,
        autoLoadingFullscreenListener: AutoLoadingFullscreenListener
    ): FullscreenWrapper<T>
}
