/*
 * Serves the health event store from Room and passes each call straight to the DAO, which is taken
 * once from the database.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database

import com.drabenex.xmediator.healthcheck.domain.HealthCheckRepository

class HealthCheckRoomRepository(database: HealthCheckDatabase) : HealthCheckRepository {
    private val dao = database.healthCheckDao()

    override suspend fun addEvent(event: Event) = dao.insert(event)

    /**
     * Null passes through, and AnrTracker treats it as 0.
     */
    override suspend fun getEventCountByType(type: Int): Int? = dao.countByType(type)

    override suspend fun deleteOutdatedEvents(oldestDay: Long, type: Int) = dao.deleteOlderThan(oldestDay, type)
}
