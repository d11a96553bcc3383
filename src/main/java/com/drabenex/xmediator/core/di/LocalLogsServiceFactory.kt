/*
 * Builds a DefaultLocalLogsService on each call, handing it the test device settings repository
 * read from DIComponent.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.logger.DefaultLocalLogsService

internal object LocalLogsServiceFactory : () -> DefaultLocalLogsService {
    override fun invoke(): DefaultLocalLogsService = DefaultLocalLogsService(
        testDeviceSettingsRepository = DIComponent.testDeviceSettingsRepository
    )
}
