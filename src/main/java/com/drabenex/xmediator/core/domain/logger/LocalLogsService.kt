/*
 * Turns local logging on according to the saved test-device settings. Initialize calls init only
 * after saving those settings.
 */
package com.drabenex.xmediator.core.domain.logger

import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettingsRepository
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.appenders.LocalLoggingAppender

/**
 * Logs to the device's log when the back end marked this device for local logs.
 */
internal interface LocalLogsService {
    suspend fun init()
}

internal class DefaultLocalLogsService(
    private val testDeviceSettingsRepository: TestDeviceSettingsRepository,
) : LocalLogsService {
    override suspend fun init() {
        // Each call that finds the flag on adds one more appender. When the flag is off, nothing
        // is added and none is removed.
        if (testDeviceSettingsRepository.get().enableLocalLogs) {
            XMediatorLogger.addLoggingAppender(LocalLoggingAppender())
        }
    }
}
