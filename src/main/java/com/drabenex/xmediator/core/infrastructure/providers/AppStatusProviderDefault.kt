/*
 * Builds the app status from the networks the stats repository records, and reads them again on
 * each call.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatus
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatusProvider

internal class AppStatusProviderDefault(private val statsRepository: StatsRepository) : AppStatusProvider {
    override suspend fun get() = AppStatus(initializedNetworks = statsRepository.getNetworks())
}
