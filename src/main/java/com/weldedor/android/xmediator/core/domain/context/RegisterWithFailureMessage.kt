/*
 * Builds, only when invoked, a log line reporting that lifecycle-callback registration failed, and
 * prints "null" if the throwable has no message.
 */
package com.weldedor.android.xmediator.core.domain.context

internal class RegisterWithFailureMessage(
    private val throwable: Throwable
) : Function0<String> {
    override fun invoke(): String = "Failed to register activity lifecycle callbacks: ${throwable.message}"
}
