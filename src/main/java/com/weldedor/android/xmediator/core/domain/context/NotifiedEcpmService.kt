/*
 * Records the last eCPM notified for each placement, safe to update from several threads.
 */
package com.weldedor.android.xmediator.core.domain.context

import java.util.concurrent.ConcurrentHashMap

/**
 * The eCPM last notified to the back end for each placement, which a waterfall updates when its
 * regular pass replaces the ad that its fast-impression pass delivered.
 */
class NotifiedEcpmService {
    private val ecpms = ConcurrentHashMap<String, Float>()

    fun notifiedUpdate(placementId: String, ecpm: Float) {
        // A later notification for the same placement overwrites the earlier one.
        ecpms[placementId] = ecpm
    }
}
