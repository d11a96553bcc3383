/*
 * Gives Room the queries behind the stats store: inserts for the three tables, reads by placement
 * in insertion-id order, two aggregates, and pruning by timestamp. Reads use >= their cutoff and
 * deletes use <, so a row stamped exactly at the cutoff is kept.
 */
package com.drabenex.xmediator.core.infrastructure.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface StatsDao {
    /**
     * Returns the new row id, which for a Session is its generated counter.
     */
    @Insert
    suspend fun insert(session: Session): Long

    @Insert
    suspend fun insert(waterfallNetwork: WaterfallNetwork)

    @Insert
    suspend fun insert(impression: Impression)

    @Query("SELECT * FROM waterfall_networks WHERE placementId = :placementId AND timestamp >= :since ORDER BY id")
    suspend fun getWaterfallNetworksSince(placementId: String, since: Long): List<WaterfallNetwork>

    @Query("SELECT * FROM waterfall_networks WHERE placementId = :placementId AND sessionCounter = :sessionCounter ORDER BY id")
    suspend fun getSessionWaterfallNetworks(placementId: String, sessionCounter: Long): List<WaterfallNetwork>

    /**
     * The inner query takes the newest count rows and the outer one puts them back oldest first:
     * with ids 1 to 10 and count 3 it gives 8, 9, 10.
     */
    @Query("SELECT * FROM (SELECT * FROM waterfall_networks WHERE placementId = :placementId ORDER BY id DESC LIMIT :count) ORDER BY id")
    suspend fun getLastWaterfallNetworks(placementId: String, count: Int): List<WaterfallNetwork>

    @Query("SELECT SUM(timeToShow) FROM impressions WHERE adType = :adType AND timestamp >= :since")
    suspend fun getTotalTimeToShowSince(adType: String, since: Long): Long?

    @Query("SELECT MAX(timestamp) FROM impressions WHERE placementId = :placementId")
    suspend fun getLastImpressionTime(placementId: String): Long?

    @Query("DELETE FROM waterfall_networks WHERE timestamp < :before")
    suspend fun deleteWaterfallNetworksBefore(before: Long)

    @Query("DELETE FROM impressions WHERE timestamp < :before")
    suspend fun deleteImpressionsBefore(before: Long)
}
