/*
 * Builds, only when invoked, a log line naming the class of the activity whose state is saved.
 */
package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity

internal class ActivitySaveInstanceStateMessage(
    private val activity: Activity
) : Function0<String> {
    override fun invoke(): String = "onActivitySaveInstanceState: ${activity.javaClass.name}"
}
