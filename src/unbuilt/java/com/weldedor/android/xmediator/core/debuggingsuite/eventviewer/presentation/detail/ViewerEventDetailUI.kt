/*
 * Builds the display model for one row of the event detail list from a ViewerEvent, the row's
 * event number and whether it is the most recent event. The companion factory works out every
 * stored field, while showDashedLine is computed from the number each time it is read.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.detail

import android.view.View
import com.drabenex.xmediator.core.R
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import com.weldedor.android.xmediator.core.internal.LoadItem

internal data class ViewerEventDetailUI(
    val eventNumber: Int,
    val eventName: String,
    val instancesDetail: List<ViewerEventInstanceUI>,
    val topDividerVisibility: Int,
    val backgroundResId: Int,
) {
    /**
     * False only for event number 1, so every other row shows the dashed line.
     */
    val showDashedLine: Boolean
        get() = eventNumber != 1

    companion object {
        fun from(
            eventNumber: Int,
            isMostRecentEvent: Boolean,
            event: ViewerEvent,
        ): ViewerEventDetailUI {
            val eventName = event.type.name
            // Keeps only LoadItem.Instance entries of the load result, and a null load result or
            // null items gives an empty list.
            val instancesDetail = event.loadResult?.items?.filterIsInstance<LoadItem.Instance>()?.map { ViewerEventInstanceUI.from(it) } ?: emptyList()
            val topDividerVisibility = if (isMostRecentEvent) View.VISIBLE else View.GONE
            // Number 1 gets the rounded drawable, and any other number, such as 2 or 3, gets the
            // plain white one.
            val backgroundResId =
                if (eventNumber == 1) {
                    R.drawable.com_weldedor_drawable_background_event_rounded_white_bottom
                } else {
                    R.drawable.com_weldedor_drawable_background_event_white
                }
            return ViewerEventDetailUI(
                eventNumber = eventNumber,
                eventName = eventName,
                instancesDetail = instancesDetail,
                topDividerVisibility = topDividerVisibility,
                backgroundResId = backgroundResId,
            )
        }
    }
}
