/*
 * Keeps two small records in a Preferences DataStore: an install id that is generated once and
 * then read back, and the two test-device switches. Each read takes the store's current snapshot
 * with first(), so a call suspends only until one value is available and does not keep collecting.
 * Writes go through edit, which applies its block as one update.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettings
import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettingsRepository
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * Creates the install identifier on first use and keeps it in the SDK's data store.
 */
internal class DataStoreXIfaProvider(private val dataStore: DataStore<Preferences>) : XIfaProvider {
    private val key = stringPreferencesKey("xifa")

    /**
     * The first call finds no value, makes a random UUID, writes it and returns it; later calls,
     * in this start and in later ones, return the stored text.
     */
    override suspend fun provide(): String =
        dataStore.data.first()[key] ?: UUID.randomUUID().toString().also { xifa ->
            dataStore.edit { it[key] = xifa }
        }
}

internal class DataStoreTestDeviceSettingsRepository(
    private val dataStore: DataStore<Preferences>,
) : TestDeviceSettingsRepository {
    private val isTestDeviceKey = booleanPreferencesKey("is_test_device")
    private val enableLocalLogsKey = booleanPreferencesKey("enable_local_logs")

    /**
     * Keys that were never written read as false, so a fresh install is not a test device and has
     * local logs off.
     */
    override suspend fun get(): TestDeviceSettings = dataStore.data.first().let {
        TestDeviceSettings(it[isTestDeviceKey] ?: false, it[enableLocalLogsKey] ?: false)
    }

    override suspend fun save(testDeviceSettings: TestDeviceSettings) {
        dataStore.edit {
            it[isTestDeviceKey] = testDeviceSettings.isTestDevice
            it[enableLocalLogsKey] = testDeviceSettings.enableLocalLogs
        }
    }
}
