/*
 * Builds, only when invoked, a log line naming the resumed activity's runtime class.
 */
package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity

internal class ActivityResumedMessage(
    private val activity: Activity
) : Function0<String> {
    override fun invoke(): String = "onActivityResumed: ${activity.javaClass.name}"
}
