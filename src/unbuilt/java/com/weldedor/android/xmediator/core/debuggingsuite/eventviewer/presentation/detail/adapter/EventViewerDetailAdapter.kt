/*
 * List adapter for the event detail screen. Position 0 shows the latest event in a
 * ViewerEventView, and each later position shows a ViewerEventDetailUI in a ViewerEventDetailView.
 * Data arrives only through updateData, which swaps the whole EventDetailsUI and asks the list to
 * redraw. Until that first call the count is zero, so getItem, getItemId and getView, which
 * dereference the data with !!, are not reached. The tick subscriber is passed unchanged to the
 * latest-event view.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.detail.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.core.content.ContextCompat
import com.drabenex.xmediator.core.R
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.ViewerEventUI
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.adapter.ViewerEventView
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.detail.EventDetailsUI
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.detail.ViewerEventDetailUI
import kotlinx.coroutines.Job

internal class EventViewerDetailAdapter(
    private val subscribeToTicks: (callback: () -> Unit) -> Job,
) : BaseAdapter() {
    /**
     * Null until updateData is first called.
     */
    private var eventDetails: EventDetailsUI? = null

    override fun getCount(): Int {
        // Taken from the data as is. getItem maps positions from 1 up onto detailEvents, so a
        // count of 3 reads latestEvent, detailEvents[0] and detailEvents[1].
        return eventDetails?.totalEventsCount ?: 0
    }

    override fun getItem(position: Int): Any {
        // Position 0 is the latest event, and every other position shifts down by one, so position
        // 2 reads detailEvents[1].
        return eventDetails!!.let { details ->
            if (position == 0) {
                details.latestEvent
            } else {
                details.detailEvents[position - 1]
            }
        }
    }

    override fun getItemId(position: Int): Long {
        // The id is the item's hashCode, so two detail rows with equal fields, being data classes,
        // get equal ids.
        return eventDetails!!.let { details ->
            if (position == 0) {
                details.latestEvent.hashCode()
            } else {
                (details.detailEvents[position - 1] as ViewerEventDetailUI).hashCode()
            }.toLong()
        }
    }

    /**
     * There are two view types, so the list only hands a recycled view to a row of the same kind.
     */
    override fun getViewTypeCount() = ViewType.values().size

    override fun getItemViewType(position: Int): Int {
        // The enum ordinal is the view type, which keeps it between 0 and getViewTypeCount minus
        // 1.
        return (if (position == 0) ViewType.LatestEvent else ViewType.Event).ordinal
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View {
        val view: View
        when (getItemViewType(position)) {
            ViewType.LatestEvent.ordinal -> {
                // A recycled view is reused only if it is already a ViewerEventView. Otherwise a
                // new row is inflated.
                val eventView = convertView as? ViewerEventView

                view =
                    eventView ?: LayoutInflater.from(parent.context)
                        .inflate(R.layout.com_weldedor_list_item_ad_event, parent, false)

                (view as ViewerEventView).showEvent(
                    event = getItem(position) as ViewerEventUI,
                    subscribeToTicks = subscribeToTicks,
                )
                // The background comes from the details rather than from latestEvent.
                view.background =
                    ContextCompat.getDrawable(
                        parent.context,
                        eventDetails!!.latestEventBackgroundResId,
                    )
            }

            else -> {
                val eventView = convertView as? ViewerEventDetailView
                view =
                    eventView ?: LayoutInflater.from(parent.context)
                        .inflate(R.layout.com_weldedor_list_item_viewer_event_detail, parent, false)

                (view as ViewerEventDetailView).show(
                    eventDetailUI = getItem(position) as ViewerEventDetailUI,
                )
            }
        }

        return view
    }

    /**
     * Replaces all data at once. The notify call makes the list query getCount and getView again.
     */
    fun updateData(newEvents: EventDetailsUI) {
        eventDetails = newEvents
        notifyDataSetChanged()
    }

    private enum class ViewType {
        LatestEvent,
        Event,
    }
}
