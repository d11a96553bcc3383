package com.drabenex.xmediator.healthcheck.infrastructure.database

import androidx.room.RoomDatabase

import com.weldedor.android.xmediator.core.internal.HealthCheckDao

abstract class HealthCheckDatabase : RoomDatabase() {
    /**
     * Abstract so that Room can supply the implementation returning this DAO.
     */
    abstract fun healthCheckDao(): HealthCheckDao

    companion object {
        private var instance: HealthCheckDatabase? = null
    }
}
