/*
 * Immutable pair of flags: test-device status and local logging.
 */
package com.drabenex.xmediator.core.domain.tracking

internal data class TestDeviceSettings(
    val isTestDevice: Boolean,
    val enableLocalLogs: Boolean,
)
