/*
 * Turns a Unity ad type name and an optional ad space into a core AdOpportunityEvent, or null for
 * any unmatched type.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.AdOpportunityEvent
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import java.util.Locale

class AdOpportunityEventDto(
    val adType: String,
    val adSpace: String?
) {

    internal fun toAdOpportunityEvent(): AdOpportunityEvent? {
        // Lowercasing with Locale.ENGLISH gives the same result under any device locale, such as
        // Turkish, where default lowercasing of "I" differs.
        return when (adType.lowercase(Locale.ENGLISH)) {
            AdType.INTERSTITIAL.value -> AdOpportunityEvent.interstitial(adSpace)
            AdType.REWARDED.value -> AdOpportunityEvent.rewarded(adSpace)
            AdType.APP_OPEN.value -> AdOpportunityEvent.appOpen(adSpace)
            else -> null
        }
    }
}
