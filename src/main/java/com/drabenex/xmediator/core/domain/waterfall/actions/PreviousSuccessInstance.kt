/*
 * Pairs a Loadable adapter that succeeded before with its waterfall configuration and a latency
 * Duration.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import kotlin.time.Duration

internal data class PreviousSuccessInstance(
    val configuration: WaterfallAdapterConfiguration,
    val adapter: Loadable,
    val latency: Duration
)
