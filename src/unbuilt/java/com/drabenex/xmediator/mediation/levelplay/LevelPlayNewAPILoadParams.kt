/*
 * Turns the untyped parameter map into typed LevelPlay load settings, failing with an
 * invalid-configuration error only when the ad unit id is missing; the other fields fall back to
 * null or false.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.ironsource.Consent

internal data class LevelPlayNewAPILoadParams(
    val adUnitId: String,
    val consent: Consent,
    val adSpace: String?,
    val priceFloor: Double?,
    val apsSlotId: String?,
    val enableAutorefresh: Boolean
) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, LevelPlayNewAPILoadParams> {
            val adUnitId = params["adunit_id"]?.toString() ?: return error(AdapterLoadError.InvalidConfiguration)

            val adSpace = params["adapter_ad_space"]?.toString()
            // A floor that does not parse as a number, such as "abc", becomes null rather than
            // failing the load.
            val priceFloor = params["_pf"]?.toString()?.toDoubleOrNull()
            val apsSlotId = params["aps_slot_id"]?.toString()
            // toBoolean is true only for "true" in any letter case, so "1" reads as false;
            // autorefresh is on when either this key or the adapter-specific key below is true.
            val enableAutorefresh = params["enable_autorefresh"]?.toString()?.toBoolean() ?: false
            val adapterEnableAutorefresh = params["adapter_levelplay_enable_autorefresh"]?.toString()?.toBoolean() ?: false

            return success(
                LevelPlayNewAPILoadParams(
                    adUnitId,
                    Consent.createFrom(params),
                    adSpace,
                    priceFloor,
                    apsSlotId,
                    enableAutorefresh || adapterEnableAutorefresh
                )
            )
        }
    }
}
