/*
 * Wraps a banner adapter so that show events reaching it through its own listener are recorded and
 * forwarded to whichever show listener is set at the time. A listener set later first receives
 * every event recorded since the previous assignment, in arrival order. Loading, the view and the
 * impression flag pass straight through to the wrapped adapter, and destroy registers that adapter
 * with the leak detector.
 */
package com.drabenex.xmediator.core.domain.banner.states

import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.LeakDetector
import com.drabenex.xmediator.core.domain.mediation.adapters.LeakDetectorDefault
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

internal class BannerAdapterWrapper(
    private val bannerAdapter: BannerAdapter,
    private val leakDetector: LeakDetector = LeakDetectorDefault
) : BannerAdapter {

    /**
     * Gathers every show event since the last listener assignment, including events already
     * delivered to the current listener.
     */
    private val _eventQueue: MutableList<ShowAction> = mutableListOf()
    override var showListener: AdapterShowListener? = null
        set(value) {
            // The queued events are replayed through the new value, not the old field, and the
            // queue is then empty; a null value simply drops them.
            notifyPreviousEvents(value)
            field = value
        }

    init {
        // The parentheses call the private factory function below, not the showListener property,
        // so the wrapped adapter reports to this wrapper.
        bannerAdapter.showListener = showListener()
    }

    private fun addAction(showAction: ShowAction) {
        // With no listener yet, the event is only queued. For example, Showed then Clicked,
        // followed by setting a listener, replays both in that order.
        showListener?.applyAction(showAction)
        _eventQueue.add(showAction)
    }

    private fun notifyPreviousEvents(listener: AdapterShowListener?) {
        // Iterating a copy keeps the replay loop separate from the live queue, which is emptied
        // before any listener code runs.
        _eventQueue.cloneAndClear()
            .forEach { action -> listener?.applyAction(action) }
    }

    private fun showListener() = object : AdapterShowListener {
        override fun onClicked() {
            addAction(ShowAction.Clicked)
        }

        override fun onDismissed() {
            addAction(ShowAction.Dismissed)
        }

        override fun onFailedToShow(adapterShowError: AdapterShowError) {
            addAction(ShowAction.FailedToShow(adapterShowError))
        }

        override fun onNetworkImpression() {
            addAction(ShowAction.Impression)
        }

        override fun onShowed() {
            addAction(ShowAction.Showed)
        }
    }

    override fun destroy() {
        // The adapter is put under watch before its own destroy runs.
        leakDetector.watch(
            instance = bannerAdapter,
            message = "BannerAdapter received destroy()"
        )
        bannerAdapter.destroy()
    }

    /**
     * These three properties store nothing here and read and write the wrapped adapter directly.
     */
    override var loadListener: LoadableListener?
        get() = bannerAdapter.loadListener
        set(value) {
            bannerAdapter.loadListener = value
        }
    override var networkImpressionAware: Boolean
        get() = bannerAdapter.networkImpressionAware
        set(value) {
            bannerAdapter.networkImpressionAware = value
        }
    override var view: View?
        get() = bannerAdapter.view
        set(value) {
            bannerAdapter.view = value
        }

    override fun load() {
        bannerAdapter.load()
    }
}

/**
 * The when covers every ShowAction subtype, so adding a subtype will not compile until it is
 * mapped here.
 */
internal fun AdapterShowListener.applyAction(action: ShowAction) {
    when (action) {
        ShowAction.Impression -> onNetworkImpression()
        is ShowAction.FailedToShow -> onFailedToShow(action.adapterShowError)
        ShowAction.Showed -> onShowed()
        ShowAction.Clicked -> onClicked()
        ShowAction.Dismissed -> onDismissed()
    }
}

internal fun <E> MutableList<E>.cloneAndClear(): List<E> {
    // Returns a snapshot taken before clearing; an empty list gives an empty result.
    val ret = toMutableList()
    clear()
    return ret
}
