/*
 * Defines health trackers, which load their state from the event store in initialize and then
 * report it, and the store of dated events.
 */
package com.drabenex.xmediator.healthcheck.domain

/**
 * One health signal the SDK keeps across sessions, reported as a device property.
 */
interface Tracker {
    suspend fun initialize(healthCheckRepository: HealthCheckRepository)

    fun getReport(): Map<String, Any>
}

/**
 * A tracker that also hands properties on to the app's crash reporters.
 */
interface ExternalTracker : Tracker {
    fun addExternalProperty(externalProperty: ExternalProperty)
}

/**
 * Events are stored by this ordinal, so reordering the values would change the type of stored
 * events.
 */
enum class EventType { CRASH, ANR }

/**
 * Health events of the last days.
 */
interface HealthCheckRepository {
    suspend fun addEvent(event: com.drabenex.xmediator.healthcheck.infrastructure.database.Event)

    suspend fun getEventCountByType(type: Int): Int?

    suspend fun deleteOutdatedEvents(oldestDay: Long, type: Int)
}
