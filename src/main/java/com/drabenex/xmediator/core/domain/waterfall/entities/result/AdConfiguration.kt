/*
 * Pairs a banner autorefresh time with an optional impression timeout, null by default.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.banner.AutorefreshTime

internal data class AdConfiguration(
    val autoRefresh: AutorefreshTime,
    val impressionTimeout: Long? = null
)
