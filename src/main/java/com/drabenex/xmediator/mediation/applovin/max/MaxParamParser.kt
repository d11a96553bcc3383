/*
 * Turns raw adapter parameter maps into typed parameter objects. A missing or wrong-typed required
 * entry yields InvalidConfiguration instead of throwing. The banner, interstitial and rewarded
 * parsers only accept a preloaded bid object of the matching class under cached_ad. The postbid
 * parser needs a string ad unit id and reads the remaining entries as optional.
 */
package com.drabenex.xmediator.mediation.applovin.max

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.applovin.max.bidder.MaxBiddableBanner
import com.drabenex.xmediator.mediation.applovin.max.bidder.MaxBiddableInterstitial
import com.drabenex.xmediator.mediation.applovin.max.bidder.MaxBiddableRewarded

internal object MaxParamParser {

    fun toBannerParams(params: Map<String, Any?>): Either<AdapterLoadError, BannerParams> {
        // A safe cast means a null value or an object of another ad format both give
        // InvalidConfiguration.
        val ad = params["cached_ad"] as? MaxBiddableBanner ?: return error(AdapterLoadError.InvalidConfiguration)
        return success(BannerParams(ad))
    }

    fun toInterstitialParams(params: Map<String, Any?>): Either<AdapterLoadError, InterstitialParams> {
        val interstitial = params["cached_ad"] as? MaxBiddableInterstitial ?: return error(AdapterLoadError.InvalidConfiguration)
        return success(InterstitialParams(interstitial))
    }

    fun toPostbidParams(params: Map<String, Any?>): Either<AdapterLoadError, PostbidParams> {
        val adUnitId = params["adunit_id"] as? String ?: return error(AdapterLoadError.InvalidConfiguration)
        // toString accepts non-string values, and a missing key leaves the value null.
        val slotId = params["aps_slot_id"]?.toString()
        val adSpace = params["adapter_ad_space"]?.toString()

        // Elvis binds tighter than ||, so each key defaults to false on its own. For example,
        // adapter key "false" with enable_autorefresh "TRUE" gives true, since toBoolean ignores
        // case.
        val autorefresh =
            params["adapter_max_enable_autorefresh"]?.toString()?.toBoolean() ?: false || params["enable_autorefresh"]?.toString()?.toBoolean()
                ?: false
        return success(PostbidParams(adUnitId, adSpace, slotId, autorefresh))
    }

    fun toRewardedParams(params: Map<String, Any?>): Either<AdapterLoadError, RewardedParams> {
        val rewarded = params["cached_ad"] as? MaxBiddableRewarded ?: return error(AdapterLoadError.InvalidConfiguration)
        return success(RewardedParams(rewarded))
    }
}
