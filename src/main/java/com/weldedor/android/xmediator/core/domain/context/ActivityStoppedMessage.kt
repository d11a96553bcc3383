/*
 * Builds, only when invoked, a log line naming the stopped activity's runtime class.
 */
package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity

internal class ActivityStoppedMessage(
    private val activity: Activity
) : Function0<String> {
    override fun invoke(): String = "onActivityStopped: ${activity.javaClass.name}"
}
