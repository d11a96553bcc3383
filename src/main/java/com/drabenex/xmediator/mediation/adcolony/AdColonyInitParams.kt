/*
 * Turns the untyped initialization map into a typed AdColony configuration and combines successive
 * configurations so that zone ids accumulate. createFrom converts the raw values and rejects
 * incomplete input. merge unions an earlier instance's zones with a newer one's and takes every
 * other setting from the newer one.
 */
package com.drabenex.xmediator.mediation.adcolony

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.adcolony.utils.adColony

data class AdColonyInitParams(
    val appId: String,
    val zoneIds: MutableSet<String>,
    val zoneId: String?,
    val test: Boolean,
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val economicArea: String?,
) {

    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, AdColonyInitParams> {
            val appId = params["app_id"]?.toString()
            // The value is trimmed, then split on commas with any surrounding whitespace, so " a ,
            // b " becomes {a, b} and duplicates collapse. An empty value gives a set holding one
            // empty string rather than null.
            val zoneIds = params["zone_ids"]?.toString()?.trim()?.split("\\s*,\\s*".toRegex())?.toMutableSet()
            val zoneId = params["zone_id"]?.toString()
            // A missing key, or any value other than a case-insensitive "true", gives false.
            val test = params["test"]?.toString()?.toBoolean() ?: false
            val hasUserConsent = params["com_drabenex_xmediator_has_user_consent"]?.toString()?.toBoolean()
            val doNotSell = params["com_drabenex_xmediator_do_not_sell"]?.toString()?.toBoolean()
            val economicArea = params["com_drabenex_xmediator_economic_area"]?.toString()
            // A null or blank app id, or an absent zone_ids key, fails; an absent zone_id on its
            // own does not.
            return if (appId.isNullOrBlank() || zoneIds == null) {
                XMediatorLogger.error(Category.adColony) { "Init: params error $params" }
                error(AdapterLoadError.InvalidConfiguration)
            } else {
                zoneId?.let {
                    zoneIds.add(it)
                }
                success(
                    AdColonyInitParams(
                        appId = appId,
                        zoneIds = zoneIds,
                        zoneId = zoneId,
                        test = test,
                        hasUserConsent = hasUserConsent,
                        doNotSell = doNotSell,
                        economicArea = economicArea,
                    )
                )
            }
        }
    }

    /**
     * Fails unless both instances share the app id. The zones are this instance's zones plus the
     * incoming zones and zone_id. Test mode, consent and area come only from the incoming
     * instance, so earlier privacy flags are replaced, even by null.
     */
    fun merge(initParams: AdColonyInitParams): Either<AdapterLoadError, AdColonyInitParams> {
        return if (appId != initParams.appId) {
            error(AdapterLoadError.InvalidConfiguration)
        } else {
            success(
                AdColonyInitParams(
                    appId = initParams.appId,
                    zoneIds = (zoneIds + initParams.zoneIds).toMutableSet().also {
                        initParams.zoneId?.let { zoneId ->
                            it.add(zoneId)
                        }
                    },
                    zoneId = initParams.zoneId,
                    test = initParams.test,
                    hasUserConsent = initParams.hasUserConsent,
                    doNotSell = initParams.doNotSell,
                    economicArea = initParams.economicArea,
                )
            )
        }
    }
}
