/*
 * Times an ad's display and forwards each ad event, with the waterfall's load result, to
 * NotifierService. onLoad stamps the load time, onShow turns it into timeToShow and starts the
 * close clock, and notifyClose derives timeToClose. Calls must follow that order: without onLoad,
 * onShow does nothing and every notification reports 0 for both durations.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded

internal class AdNotifierDefault(
    private val waterfallLoaded: WaterfallLoaded,
    private val notifierService: NotifierService,
    private val timeProvider: TimeProvider,
) : AdNotifier {

    private var loadTime: Long? = null
    private var timeToShow: Long = 0
    private var closeTime: Long? = null
    private var timeToClose: Long = 0

    override fun onLoad() {
        loadTime = timeProvider.nowInMilliseconds()
    }

    override fun onShow() {
        loadTime?.let {
            // Example: load at 1000 ms and show at 4500 ms gives timeToShow 3500.
            timeToShow = timeProvider.nowInMilliseconds() - it
            // The show moment becomes the start point for timeToClose.
            closeTime = timeProvider.nowInMilliseconds()
        }
    }

    override fun notifyImpression() {
        notifierService.onImpression(waterfallLoaded.loadResult, timeToShow)
    }

    override fun notifyImpressionError(showError: ShowError) {
        notifierService.onImpressionError(waterfallLoaded.loadResult, timeToShow, showError)
    }

    override fun notifyClick() {
        notifierService.onClick(waterfallLoaded.loadResult, timeToShow)
    }

    override fun notifyClose() {
        // With no prior show, timeToClose stays at its last value, initially 0.
        closeTime?.let { closeTimeValue ->
            timeToClose = timeProvider.nowInMilliseconds() - closeTimeValue
        }
        notifierService.onClosed(waterfallLoaded.loadResult, timeToShow, timeToClose)
    }

    override fun notifyEarnedReward() {
        notifierService.onEarnedReward(waterfallLoaded.loadResult, timeToShow)
    }
}
