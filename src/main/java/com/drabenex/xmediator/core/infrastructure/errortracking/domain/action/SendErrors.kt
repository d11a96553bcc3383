/*
 * Each call launches one coroutine that walks through the stored reports. For each report it logs
 * a device-aware summary and posts the report with the current session's app, SDK, device, user,
 * app status and consent data. It deletes a report only after a successful response. Reports are
 * handled one after another, and a failure on one is logged before the loop moves on to the next.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.domain.action

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatusProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.infrastructure.dto.AppStatusDTO
import com.drabenex.xmediator.core.infrastructure.dto.ConsentInformationDto
import com.drabenex.xmediator.core.infrastructure.dto.DeviceDTO
import com.drabenex.xmediator.core.infrastructure.dto.UserPropertiesDto
import com.drabenex.xmediator.core.infrastructure.dto.toAppInfoDto
import com.drabenex.xmediator.core.infrastructure.dto.toSdkInfoDto
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorMessageBuilder
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository.ErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport
import com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure.ErrorDetailsDto
import com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure.ErrorReportDto
import com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure.ErrorReportsApi
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends the error reports stored on the device, each with the session's context, and deletes each
 * one the back end accepted. A report that fails stays for the next start.
 */
internal class SendErrors(
    private val errorHandlingScope: CoroutineScope,
    private val errorReportsRepository: ErrorReportsRepository,
    private val errorMessageBuilder: ErrorMessageBuilder,
    private val errorReportsApi: ErrorReportsApi,
    private val appDetails: AppDetails,
    private val userPropertiesService: UserPropertiesService,
    private val sessionParamsRepository: SessionParamsRepository,
    private val deviceProvider: DeviceProvider,
    private val appStatusProvider: AppStatusProvider,
    private val debugMode: Boolean,
    private val verboseLogs: Boolean,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
) {
    operator fun invoke() {
        // Returns at once, and the work runs in errorHandlingScope.
        errorHandlingScope.launch {
            // The list is read once, so reports saved while sending wait for the next call.
            errorReportsRepository.findAll().forEach { errorReport ->
                runCatching {
                    // The message is built before sending, so a failure to read the device skips
                    // this report for this run.
                    val message = errorMessageBuilder.build(errorReport)
                    XMediatorLogger.info { "Sending $message" }
                    // A response outside 2xx keeps the report without a warning; only thrown
                    // errors reach onFailure.
                    if (errorReportsApi.send(toDto(errorReport)).isSuccessful) {
                        errorReportsRepository.delete(errorReport)
                    }
                }.onFailure { XMediatorLogger.warning { "Error report not sent: ${it.message}" } }
            }
        }
    }

    /**
     * The context is read at send time, not taken from the report, so session, device, user
     * properties and consent describe the current run. Only errorDetails comes from the stored
     * report, and each report triggers its own provider reads.
     */
    private suspend fun toDto(errorReport: ErrorReport) = ErrorReportDto(
        sessionId = sessionParamsRepository.sessionId,
        app = appDetails.toAppInfoDto(),
        sdk = appDetails.toSdkInfoDto(),
        appStatus = AppStatusDTO.from(appStatusProvider.get()),
        userProperties = UserPropertiesDto.from(userPropertiesService.getAllProperties()),
        test = debugMode,
        verbose = verboseLogs,
        device = DeviceDTO.from(deviceProvider.get()),
        errorDetails = ErrorDetailsDto.from(errorReport),
        consentInformation = ConsentInformationDto.from(cmpEnrichedConsentRepository.get()),
    )
}
