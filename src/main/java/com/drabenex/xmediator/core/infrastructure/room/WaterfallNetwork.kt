package com.drabenex.xmediator.core.infrastructure.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A waterfall's winning network and its ecpm, in the session (by its counter) that loaded it.
 */
@Entity(tableName = "waterfall_networks")
data class WaterfallNetwork(
    val sessionCounter: Long,
    val placementId: String,
    val network: String,
    val ecpm: Float,
    val timestamp: Long,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
)

/**
 * An impression's time to show, by placement and ad type.
 */
@Entity(tableName = "impressions")
data class Impression(
    val placementId: String,
    val adType: String,
    val timeToShow: Long,
    val timestamp: Long,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
)

/**
 * A session of the SDK: each start counts one more.
 */
@Entity(tableName = "sessions")
data class Session(
    val timestamp: Long,
    @PrimaryKey(autoGenerate = true) val counter: Long = 0,
)
