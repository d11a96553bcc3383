/*
 * Checks, a fixed delay after a watch call, whether an object can still be reached, and writes a
 * debug log line if it can.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

import android.os.Handler
import android.os.Looper
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference

/**
 * Watches an object that should no longer be used, such as a destroyed adapter.
 */
internal interface LeakDetector {
    fun watch(instance: Any, message: String)
}

/**
 * Keeps only a weak reference to a watched object, and logs it as a possible leak when something
 * still holds it a while after it was watched.
 */
internal object LeakDetectorDefault : LeakDetector {
    private const val CHECK_DELAY_MILLIS = 10_000L

    override fun watch(instance: Any, message: String) {
        // The posted task captures only this weak reference, so the check itself does not keep the
        // object alive.
        val reference = WeakReference(instance)
        // The task runs on the main looper whatever thread calls watch. The log line shows the
        // delay in seconds: 10_000 / 1000 gives 10.
        Handler(Looper.getMainLooper()).postDelayed({
            reference.get()?.let {
                XMediatorLogger.debug(Category.default) { "${it.javaClass.simpleName} still held ${CHECK_DELAY_MILLIS / 1000} s after: $message" }
            }
        }, CHECK_DELAY_MILLIS)
    }
}
