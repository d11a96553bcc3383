/*
 * Forwards click, impression, impression-error and earned-reward events for one loaded waterfall
 * to NotifierService. Each event carries the waterfall's mutable load result and the milliseconds
 * measured between onLoad and onShow.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded

internal class AdNotifierFFI(
    private val waterfallLoaded: WaterfallLoaded,
    private val notifierService: NotifierService,
    private val timeProvider: TimeProvider
) : AdNotifier {
    /**
     * Stays 0 until onShow runs after onLoad, so notifications sent before then report 0.
     */
    private var timeToShow: Long = 0
    private var loadTime: Long? = null

    override fun notifyClick() {
        notifierService.onClick(waterfallLoaded.mutableLoadResult, timeToShow)
    }

    override fun notifyImpressionError(showError: ShowError) {
        notifierService.onImpressionError(waterfallLoaded.mutableLoadResult, timeToShow, showError)
    }

    override fun notifyImpression() {
        notifierService.onImpression(waterfallLoaded.mutableLoadResult, timeToShow)
    }

    override fun onLoad() {
        loadTime = timeProvider.nowInMilliseconds()
    }

    override fun onShow() {
        // If onLoad never ran, timeToShow keeps its previous value; for example, a load at 1000
        // and a show at 3500 give 2500.
        loadTime?.let {
            timeToShow = timeProvider.nowInMilliseconds() - it
        }
    }

    override fun notifyEarnedReward() {
        notifierService.onEarnedReward(waterfallLoaded.mutableLoadResult, timeToShow)
    }
}
