/*
 * Defines the closed set of payload shapes a batch event can carry: an ad opportunity, a waterfall
 * outcome and an app event. Because the class is sealed, a when over a payload can cover all three
 * without an else branch.
 */
package com.drabenex.xmediator.core.domain.tracking.batch

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.tracking.AdReadinessReport
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InstanceResult
import com.drabenex.xmediator.core.domain.waterfall.instancecaching.CachedAdInstance

internal sealed class BatchPayload {

    /**
     * Carries the ready and capped flags for one ad type, together with the ids of ready
     * placements and active rules.
     */
    data class AdOpportunity(
        val adType: AdType,
        val adSpace: String?,
        val isReady: Boolean,
        val isCapped: Boolean,
        val placementsReady: Set<String>,
        val activeRuleIds: Set<String>
    ) : BatchPayload()

    /**
     * The showDetails, adReadinessReport, discardedCachedInstances, adSpace and winnerInstance
     * fields may be null. Stats is an untyped map whose values may also be null.
     */
    data class Waterfall(
        val placementId: String,
        val type: AdType,
        val result: AdResult,
        val stats: Map<String, Any?>,
        val showDetails: ShowDetails?,
        val adReadinessReport: AdReadinessReport?,
        val discardedCachedInstances: List<CachedAdInstance>?,
        val adSpace: String?,
        val winnerInstance: InstanceResult.LoadedAdDetails?
    ) : BatchPayload()

    /**
     * Has the same three fields that DefaultAppEventTracker copies directly from the API-level
     * AppEvent.
     */
    data class AppEvent(
        val name: String,
        val properties: CustomProperties?,
        val custom: Boolean?
    ) : BatchPayload()
}
