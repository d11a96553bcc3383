/*
 * Builds Chartboost load parameters from a string map, pairing ad_location with a Mediation
 * descriptor. A missing or blank ad_location gives a logged warning and an InvalidConfiguration
 * error instead.
 */
package com.drabenex.xmediator.mediation.chartboost

import com.chartboost.sdk.Mediation
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.chartboost.utils.chartboost

data class ChartboostLoadParams(val adLocation: String, val mediation: Mediation) {
    companion object {
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, ChartboostLoadParams> {
            val adLocation: String? = params["ad_location"]
            // mediation_name is optional and falls back to "XMediator"; unlike ad_location, it is
            // not checked for blankness.
            val mediationName = params["mediation_name"] ?: "XMediator"
            return if (!adLocation.isNullOrBlank()) {
                // Both version strings passed to Mediation are fixed here, not read from params.
                ChartboostLoadParams(
                    adLocation,
                    Mediation(mediationName, "1.2.0", "9.2.0.0")
                ).success()
            } else {
                XMediatorLogger.warning(Category.chartboost) { "onFailedToCreateLoadParams: with params -> $params " }
                AdapterLoadError.InvalidConfiguration.error()
            }
        }
    }
}
