package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult

/**
 * Tracks the lifecycle of a single ad impression instance and delivers impression-phase lifecycle exposure to a NotifierService.
 *
 * An AdNotifier is created for a concrete InternalLoadResult and measures the time-to-show interval
 * between a load event (when the ad asset becomes available) and a show event (when the ad is presented).
 * It forwards only impression-phase notifications (onImpression, onImpressionError, onClick, onEarnedReward)
 * to the provided NotifierService together with the InternalLoadResult and the computed timeToShow value.
 *
 * @property loadResult The internal load result representing the ad instance this notifier tracks.
 * @property notifierService The service that will be notified of impression-phase lifecycle events.
 * @property timeProvider Provides the current time used to measure time-to-show.
  * @see NotifierService
  * @see TimeProvider
  * @see InternalLoadResult
 */
internal class AdNotifier(
    private val loadResult: InternalLoadResult,
    private val notifierService: NotifierService,
    private val timeProvider: TimeProvider,
) {
    /**
     * Stays null until onLoad; without it, onShow leaves timeToShow unchanged.
     */
    private var loadTime: Long? = null
    /**
     * Stays zero until onShow follows an onLoad; every notify call reports the current value, zero
     * included.
     */
    private var timeToShow: Long = 0

    fun onLoad() {
        // A repeated onLoad restarts the interval from the new time.
        loadTime = timeProvider.nowInMilliseconds()
    }

    fun onShow() {
        this.loadTime?.let { startTime ->
            timeToShow = timeProvider.nowInMilliseconds() - startTime
        }
    }

    fun notifyImpression() {
        notifierService.onImpression(loadResult, timeToShow)
    }

    fun notifyImpressionError(showError: ShowError) {
        notifierService.onImpressionError(loadResult, timeToShow, showError)
    }

    fun notifyEarnedReward() {
        notifierService.onEarnedReward(loadResult, timeToShow)
    }

    fun notifyClick() {
        notifierService.onClick(loadResult, timeToShow)
    }
}
