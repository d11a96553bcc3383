/*
 * Describes a moment when a full-screen ad could be shown, pairing an ad type with an optional ad
 * space. The constructor is internal, so callers outside the module build events only through the
 * three factories.
 */
package com.drabenex.xmediator.core.api.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

class AdOpportunityEvent internal constructor(internal val adType: AdType, internal val adSpace: String?) {
    companion object {
        @JvmStatic
        fun interstitial(adSpace: String?): AdOpportunityEvent = AdOpportunityEvent(AdType.INTERSTITIAL, adSpace)
        @JvmStatic
        fun rewarded(adSpace: String?): AdOpportunityEvent = AdOpportunityEvent(AdType.REWARDED, adSpace)
        @JvmStatic
        fun appOpen(adSpace: String?): AdOpportunityEvent = AdOpportunityEvent(AdType.APP_OPEN, adSpace)
    }

    override fun toString(): String = "AdOpportunityEvent(adType=$adType, adSpace=$adSpace)"
}
