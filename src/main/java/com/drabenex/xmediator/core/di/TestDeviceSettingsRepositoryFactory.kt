/*
 * Builds a DataStoreTestDeviceSettingsRepository on the application's XMediator data store;
 * LocalLogsServiceFactory gets a test device settings repository through DIComponent.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.providers.DataStoreTestDeviceSettingsRepository

internal object TestDeviceSettingsRepositoryFactory : () -> DataStoreTestDeviceSettingsRepository {
    override fun invoke(): DataStoreTestDeviceSettingsRepository = DataStoreTestDeviceSettingsRepository(
        dataStore = DIComponent.application.getXMediatorDataStore()
    )
}
