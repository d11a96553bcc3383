/*
 * Builds, only when invoked, a log line naming the created activity's runtime class.
 */
package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity

internal class ActivityCreatedMessage(
    private val activity: Activity
) : Function0<String> {
    override fun invoke(): String = "onActivityCreated: ${activity.javaClass.name}"
}
