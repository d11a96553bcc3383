package com.drabenex.xmediator.core.domain.prebid.entities

import android.app.Activity
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import java.lang.ref.WeakReference

/**
 * One bid slot to bid in, with the consent and the activity of the ad that the bid is for.
 */
data class BidderConfiguration(
    val bidSlot: BidSlot,
    val consent: ConsentConfiguration? = null,
    val activityWeakReference: WeakReference<Activity>? = null,
)
