/*
 * Lists the attribution rules in priority order for the first-match lookup.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.common.repository

import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorRule

/**
 * The SDK's own code: the core, its facade and the network adapters.
 */
internal class DefaultRulesRepository {
    /**
     * Mediation must stay before core because its prefix lies under core's. If the two were
     * swapped, mediation errors would be attributed to core.
     */
    fun getRules() = listOf(
        ErrorRule(component = "mediation", packagePrefix = "com.drabenex.xmediator.mediation"),
        ErrorRule(component = "core", packagePrefix = "com.drabenex.xmediator"),
        ErrorRule(component = "facade", packagePrefix = "com.weldedor.android.xmediator"),
    )
}
