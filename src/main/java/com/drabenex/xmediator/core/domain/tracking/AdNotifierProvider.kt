/*
 * Picks the notifier for a loaded ad by the waterfall type of its result. FAST gets AdNotifierFFI
 * and every other type gets AdNotifierDefault; both are built with the same notifier service and
 * clock.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallType

/**
 * Tells the back end what happens to one loaded ad once it is shown, with the time it waited to be
 * shown.
 */
interface AdNotifier {
    fun onLoad()

    fun onShow()

    fun notifyImpression()

    fun notifyImpressionError(showError: ShowError)

    fun notifyClick()

    /**
     * A notifier whose ad's result may still change tells no close.
     */
    fun notifyClose() = Unit

    fun notifyEarnedReward()
}

/**
 * The notifier of a loaded ad: one that reports the result the ad was loaded with, or, for an ad
 * from a waterfall's fast-impression list, whose result the waterfall may still improve, one that
 * reports the latest.
 */
class AdNotifierProvider internal constructor(
    private val notifierService: NotifierService,
    private val timeProvider: TimeProvider,
) {
    /**
     * Each call creates a new notifier, and nothing is cached here.
     */
    operator fun get(waterfallLoaded: WaterfallLoaded): AdNotifier =
        if (waterfallLoaded.loadResult.waterfallType == WaterfallType.FAST) {
            AdNotifierFFI(waterfallLoaded, notifierService, timeProvider)
        } else {
            AdNotifierDefault(waterfallLoaded, notifierService, timeProvider)
        }
}
