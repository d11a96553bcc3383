/*
 * Requests initialization from the API inside handleRequest, which yields Either<HttpError,
 * InitResponse>. On a response, it applies the received toggles to the global toggle store and the
 * logger repository. It then converts the DTO, saves the bidding partner names for later lookup,
 * and returns the domain response.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.InitializationRepository
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.infrastructure.api.InitializationApi
import com.drabenex.xmediator.core.infrastructure.dto.InitializationRequestDTO
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.handleRequest
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class InitializationRepositoryDefault(
    private val api: InitializationApi,
    private val loggerRepository: LoggerRepository,
    private val prebidPartnerRepository: PrebidPartnersRepository
) : InitializationRepository {

    private fun logToggles() = XMediatorLogger.debug(Category.init) { "Toggles: ${XMediatorToggles.all}" }

    /**
     * Keeps only partners in CLIENT_BIDDING or SERVER_BIDDING mode, in response order, and stores
     * their names as given. An empty result still replaces any earlier list.
     */
    private fun savePrebidPartnersName(initResponse: InitResponse) {
        val prebidPartners: List<String> =
            initResponse.partners
                .filter { it.mode == PartnerMode.CLIENT_BIDDING || it.mode == PartnerMode.SERVER_BIDDING }
                .map { it.name }

        prebidPartnerRepository.save(prebidPartners)
    }

    override suspend fun find(initializationRequest: InitializationRequest): Either<HttpError, InitResponse> =
        handleRequest {
            val initResponseDto = api.find(InitializationRequestDTO.from(initializationRequest))

            // The global toggles are replaced, and kept for the next start, before logging, so the
            // log line shows the values just received.
            XMediatorToggles.save(initResponseDto.toggles)

            logToggles()

            // The reset check comes before the enable check. When both toggles are present, stored
            // logger data is cleared first and then replaced with the new toggles.
            if (initResponseDto.toggles.contains("xmediator_x3m_remote_logging_reset")) {
                loggerRepository.clear()
            }

            if (initResponseDto.toggles.contains("xmediator_x3m_remote_logging_enabled")) {
                loggerRepository.save(initResponseDto.toggles)
            }

            // The toggle side effects above have already happened at this point, so they stay in
            // place even if the conversion or the partner save below fails.
            val initResponse = initResponseDto.toInitResponse()

            savePrebidPartnersName(initResponse)

            initResponse
        }
}
