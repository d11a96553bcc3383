/*
 * Builds, only when invoked, a log line naming the runtime class of the activity given at
 * registration.
 */
package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity

internal class RegisterWithActivityMessage(
    private val activity: Activity
) : Function0<String> {
    override fun invoke(): String = "registerWith: ${activity.javaClass.name}"
}
