/*
 * Builds, only when invoked, a log line naming the started activity's runtime class.
 */
package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity

internal class ActivityStartedMessage(
    private val activity: Activity
) : Function0<String> {
    override fun invoke(): String = "onActivityStarted: ${activity.javaClass.name}"
}
