/*
 * Turns stats and bid slots read by Gson into domain entities by copying their fields in order.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.Stats
import com.google.gson.annotations.SerializedName

data class StatsDTO(
    @SerializedName("history_hours") val historyHours: Int,
    @SerializedName("max_history_hours") val maxHistoryHours: Int,
) {
    fun toStats() = Stats(historyHours, maxHistoryHours)
}

internal data class SlotDto(
    @SerializedName("bid_id") val bidID: String,
    @SerializedName("bid_type") val bidType: String,
) {
    /**
     * bid_id and bid_type become the BidSlot that a client bidder factory later receives.
     */
    fun toSlot() = BidSlot(bidID, bidType)
}

