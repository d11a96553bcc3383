/*
 * Fetches remote settings once and applies them to toggles, logger start-up, placements and the
 * segmentation session. fetch builds a request and sends it through the repository. On success it
 * marks the state as fetched, then sets toggles from the response before the logger, placement and
 * session steps, because each of those steps reads the toggles. Any exception resets the flag, so
 * a later call tries again. When the fetch is not skipped, the current fetch state is published to
 * the interceptor registry at the end.
 */
package com.drabenex.xmediator.core.domain.initialization.settings

import android.util.Log
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.adprovider.PlacementValidator
import com.drabenex.xmediator.core.domain.initialization.utils.LogTags
import com.drabenex.xmediator.core.infrastructure.api.interceptors.InterceptorRegistry
import com.drabenex.xmediator.core.infrastructure.api.interceptors.SettingsFetchedInterceptor
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class SettingsInitializer(
    private val settingsRequestFactory: SettingsRequestFactory,
    private val settingsRepository: SettingsRepository,
    private val placementValidator: PlacementValidator
) : SettingsInitializerContract {

    private var settingsFetched = false
    override val isFetched: Boolean
        get() = settingsFetched

    override suspend fun fetch() {
        // A repeat call after a success returns here, so the interceptor is not registered again.
        if (settingsFetched) {
            XMediatorLogger.info(LogTags.tag) { alreadyFetchedMessage() }
            return
        }

        try {
            val request = settingsRequestFactory.create()
            val response = settingsRepository.fetchSettings(request)
            // This is set before the response is applied, so an exception thrown in a later step
            // still reaches the catch, which sets it back to false.
            settingsFetched = true
            XMediatorLogger.info(LogTags.tag) { fetchedMessage() }
            XMediatorLogger.debug(LogTags.tag) { describeSettings(response) }

            // The toggles must be in place before the checks below, which read them.
            XMediatorToggles.setInternalToggles(response.toggles)

            if (XMediatorToggles.isLoggerEnabled()) {
                XMediatorLogger.startWith(request.appKey, request.sessionId, response.loggerSettings)
            } else {
                XMediatorLogger.startWithInitFailed()
            }

            // When the app toggle is off, placements and the segmentation session are left as they
            // were.
            if (XMediatorToggles.isAppEnabled()) {
                applySettingsPlacements(response)
                saveSegmentationSession(response)
            }
        } catch (e: Exception) {
            // Clearing the flag lets the next fetch call try again instead of returning early.
            settingsFetched = false
            XMediatorLogger.error(LogTags.tag) { describeError(e) }
            Log.e("[WeldeDor]", "X3M SDK settings failure. Message: " + e.message)
        }

        // Replace any previously registered interceptor with one carrying the current fetch state
        InterceptorRegistry.unregister(SettingsFetchedInterceptor::class)
        // Registration also runs after a failure, so the interceptor then carries false.
        InterceptorRegistry.register(SettingsFetchedInterceptor(settingsFetched))
    }

    private fun applySettingsPlacements(settings: SettingsEntity) {
        // Placements from settings replace the validator's placements only when this toggle is on.
        if (XMediatorToggles.isUseSettingsPlacementsEnabled()) {
            XMediatorLogger.debug(LogTags.tag) { describePlacements(settings) }
            placementValidator.placements = settings.placements
        }
    }

    private suspend fun saveSegmentationSession(settings: SettingsEntity) {
        // When the session is null, nothing is saved.
        settings.segmentationSession?.let { session ->
            XMediatorLogger.info(LogTags.tag) { savingSessionMessage() }
            ServiceLocator.segmentationSessionManager.save(session)
        }
    }

    companion object {

        private fun describeSettings(settings: SettingsEntity) = "Settings: $settings"

        private fun describeError(e: Exception) = "Error fetching settings: ${e.stackTraceToString()}"

        private fun alreadyFetchedMessage() = "Settings already fetched."

        private fun fetchedMessage() = "Settings fetched successfully"

        private fun describePlacements(settings: SettingsEntity) = "Settings placements: ${settings.placements}"

        private fun savingSessionMessage() = "Saving segmentation session configuration from settings"
    }
}
