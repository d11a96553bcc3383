/*
 * Input for a banner bid: the slot, the banner size, and consent, which is null unless given.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot

data class BannerBidderConfiguration(val bidSlot: BidSlot, val bannerSize: BannerSize, val consent: ConsentConfiguration? = null)
