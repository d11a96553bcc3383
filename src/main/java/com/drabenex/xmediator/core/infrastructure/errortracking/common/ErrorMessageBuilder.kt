/*
 * Formats a report as its type, component, device make and model, Android version and message,
 * reading the device on each call.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.common

import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport

/**
 * The one log line that tells of a stored error report when it is sent.
 */
internal class ErrorMessageBuilder(private val deviceProvider: DeviceProvider) {
    /**
     * Suspends because the device comes from a suspending provider.
     */
    suspend fun build(errorReport: ErrorReport): String {
        val device = deviceProvider.get()
        return "${errorReport.type} in ${errorReport.component} on ${device.make} ${device.model} " +
            "(android ${device.osvr}): ${errorReport.message}"
    }
}
