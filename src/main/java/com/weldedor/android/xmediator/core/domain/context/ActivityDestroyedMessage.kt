/*
 * Builds, only when invoked, a log line naming the destroyed activity's runtime class.
 */
package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity

internal class ActivityDestroyedMessage(
    private val activity: Activity
) : Function0<String> {
    override fun invoke(): String = "onActivityDestroyed: ${activity.javaClass.name}"
}
