/*
 * Builds an InitializationRequest from fixed flags and app details, plus values read from the
 * device, app status, consent and user properties sources on each build call. The consent read is
 * also logged. For each of the TCF and US privacy strings, an info line notes that the string is
 * present and a debug line prints its contents.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatusProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class InitializationRequestFactory(
    private val test: Boolean,
    private val verbose: Boolean,
    private val appDetails: AppDetails,
    private val deviceProvider: DeviceProvider,
    private val appStatusProvider: AppStatusProvider,
    private val consentRepository: CMPEnrichedConsentRepository,
    private val userPropertiesService: UserPropertiesService
) {
    /**
     * Each call reads the providers again, so requests built at different times can differ.
     * placementIds is passed through unchanged, even when it is empty.
     */
    suspend fun build(placementIds: Set<String>) = InitializationRequest(
        test = test,
        verbose = verbose,
        userProperties = userPropertiesService.getAllProperties(),
        appDetails = appDetails,
        device = deviceProvider.get(),
        appStatus = appStatusProvider.get(),
        consent = consentRepository.get()
            .also { logCMPEnrichedConsent(it) },
        placementIds = placementIds
    )

    /**
     * Logs the two strings independently, so either one can appear without the other.
     */
    private fun logCMPEnrichedConsent(cmpEnrichedConsent: CMPEnrichedConsent) {
        logTCFString(cmpEnrichedConsent)
        logUSPrivacyString(cmpEnrichedConsent)
    }

    private fun logTCFString(cmpEnrichedConsent: CMPEnrichedConsent) {
        // A null string produces no log lines at all, at either level.
        if (cmpEnrichedConsent.consentString == null)
            return
        XMediatorLogger.info(Category.init) {
            "IABTCF_TCString found"
        }
        // The full contents go only to the debug level, separate from the info-level line that
        // notes the string is present.
        XMediatorLogger.debug(Category.init) {
            "IABTCF_TCString contents: " + cmpEnrichedConsent.consentString
        }
    }

    private fun logUSPrivacyString(cmpEnrichedConsent: CMPEnrichedConsent) {
        if (cmpEnrichedConsent.usPrivacyString == null)
            return
        XMediatorLogger.info(Category.init) {
            "IABUSPrivacy_String found"
        }
        XMediatorLogger.debug(Category.init) {
            "IABUSPrivacy_String contents: " + cmpEnrichedConsent.usPrivacyString
        }
    }
}
