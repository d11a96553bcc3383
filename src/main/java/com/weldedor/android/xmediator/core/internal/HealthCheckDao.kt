/*
 * Room DAO for health-check events. It inserts events, counts them by type, and deletes one type's
 * events dated strictly before a given epoch day.
 */
package com.weldedor.android.xmediator.core.internal

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event

@Dao
interface HealthCheckDao {
    @Insert
    suspend fun insert(event: Event)

    /**
     * COUNT(*) always returns a row, so a type with no events gives 0.
     */
    @Query("SELECT COUNT(*) FROM events WHERE type = :type")
    suspend fun countByType(type: Int): Int?

    @Query("DELETE FROM events WHERE epochDay < :oldestDay AND type = :type")
    suspend fun deleteOlderThan(oldestDay: Long, type: Int)
}
