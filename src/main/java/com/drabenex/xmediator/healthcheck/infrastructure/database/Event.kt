/*
 * A health event row; epochDay defaults to the UTC day of timestamp, so 86,400,001 ms gives day 1.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.concurrent.TimeUnit

@Entity(tableName = "events")
data class Event(
    val type: Int,
    val timestamp: Long,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val epochDay: Long = TimeUnit.MILLISECONDS.toDays(timestamp),
)
