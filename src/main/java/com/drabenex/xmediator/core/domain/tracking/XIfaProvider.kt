/*
 * Two storage-backed contracts: one reads the install identifier, the other reads and saves the
 * test-device settings.
 */
package com.drabenex.xmediator.core.domain.tracking

/**
 * The SDK's own install identifier, created once and kept for later sessions.
 */
interface XIfaProvider {
    suspend fun provide(): String
}

/**
 * The back end's test-device settings for this device, kept between sessions.
 */
internal interface TestDeviceSettingsRepository {
    suspend fun get(): TestDeviceSettings

    suspend fun save(testDeviceSettings: TestDeviceSettings)
}
