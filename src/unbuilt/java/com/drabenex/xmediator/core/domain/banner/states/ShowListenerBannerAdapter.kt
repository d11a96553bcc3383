/*
 * Members it doesn't override pass straight to the wrapped adapter, and in init the wrapped
 * adapter's own listener becomes a ShowEventCollector built on this wrapper.
 */
package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.banner.AdSpaceUpdatable
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterLeakDetector
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterLeakTracker

/**
 * Wraps a partner [BannerAdapter] so that it doesn't keep its show listener after [destroy],
 * and buffers [PendingShow] events so they are replayed to the [AdapterShowListener]
 * that is set afterwards.
 */
internal class ShowListenerBannerAdapter(
    private val bannerAdapter: BannerAdapter,
) : BannerAdapter by bannerAdapter, AdSpaceUpdatable {

    private val leakTracker: AdapterLeakTracker = AdapterLeakDetector
    private val pendingShows = arrayListOf<PendingShow>()

    override var showListener: AdapterShowListener? = null
        set(value) {
            // The buffer is copied and cleared before replaying, so assigning null drops every
            // buffered show, and the new listener receives them before it is stored.
            val items = pendingShows.toMutableList()
            pendingShows.clear()
            items.forEach {
                value?.delegateShowEventTo(it)
            }
            field = value
        }

    init {
        bannerAdapter.showListener = ShowEventCollector(this)
    }

    companion object {
        /**
         * Delivers to the current listener, if any, and still buffers the show, so it is replayed
         * again to the next listener assigned.
         */
        fun queueShow(adapter: ShowListenerBannerAdapter, show: PendingShow) {
            adapter.showListener?.delegateShowEventTo(show)
            adapter.pendingShows.add(show)
        }
    }

    override fun destroy() {
        leakTracker.trackDestroyCall(bannerAdapter)
        bannerAdapter.destroy()
        // Clearing the wrapped adapter's listener after destroy drops the collector it was given
        // in init.
        bannerAdapter.showListener = null
    }

    override fun updateAdSpace(adSpace: String) {
        (bannerAdapter as? AdSpaceUpdatable)?.updateAdSpace(adSpace)
    }
}
