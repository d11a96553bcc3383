package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot

data class BidderConfiguration(val bidSlot: BidSlot)
