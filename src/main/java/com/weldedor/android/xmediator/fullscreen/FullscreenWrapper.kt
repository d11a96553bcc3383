/*
 * Common contract for one fullscreen ad: loading, readiness, showing and teardown.
 */
package com.weldedor.android.xmediator.fullscreen

import android.app.Activity

internal interface FullscreenWrapper<T> {
    val ad: T
    val isReady: Boolean
    fun destroy()
    fun load()
    fun show(activity: Activity)
}
