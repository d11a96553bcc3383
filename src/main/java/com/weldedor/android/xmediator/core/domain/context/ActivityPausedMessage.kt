/*
 * Builds, only when invoked, a log line naming the paused activity's runtime class.
 */
package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity

internal class ActivityPausedMessage(
    private val activity: Activity
) : Function0<String> {
    override fun invoke(): String = "onActivityPaused: ${activity.javaClass.name}"
}
