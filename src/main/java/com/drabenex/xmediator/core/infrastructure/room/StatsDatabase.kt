/*
 * Declares the Room database of the stats tables and hands out one shared instance.
 */
package com.drabenex.xmediator.core.infrastructure.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [WaterfallNetwork::class, Impression::class, Session::class], version = 1, exportSchema = false)
abstract class StatsDatabase : RoomDatabase() {
    abstract fun statsDao(): StatsDao

    companion object {
        private var instance: StatsDatabase? = null

        /**
         * Synchronized so that concurrent first calls build only one database; later calls return
         * it whatever context they pass.
         */
        @Synchronized
        fun getInstance(context: Context): StatsDatabase = instance
            ?: Room.databaseBuilder(context, StatsDatabase::class.java, "xmediator_stats").build()
                .also { instance = it }
    }
}
