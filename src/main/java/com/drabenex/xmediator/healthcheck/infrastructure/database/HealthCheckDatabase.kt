/*
 * Declares a Room database with one Event entity and hands out its DAO through a single, lazily
 * built instance.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.weldedor.android.xmediator.core.internal.HealthCheckDao

@Database(entities = [Event::class], version = 1, exportSchema = false)
abstract class HealthCheckDatabase : RoomDatabase() {
    abstract fun healthCheckDao(): HealthCheckDao

    companion object {
        private var instance: HealthCheckDatabase? = null

        /**
         * Synchronized so that concurrent first calls build only one database file; later calls
         * return the cached instance and do not use the context they pass.
         */
        @Synchronized
        fun getInstance(context: Context): HealthCheckDatabase = instance
            ?: Room.databaseBuilder(context, HealthCheckDatabase::class.java, "xmediator_health_check").build()
                .also { instance = it }
    }
}
