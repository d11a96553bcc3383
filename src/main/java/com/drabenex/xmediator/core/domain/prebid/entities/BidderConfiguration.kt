package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot

data class BidderConfiguration(val bidSlot: BidSlot, val consent: ConsentConfiguration? = null)
