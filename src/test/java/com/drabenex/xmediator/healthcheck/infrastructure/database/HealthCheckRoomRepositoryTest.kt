/*
 * Tests HealthCheckRoomRepository over an in-memory HealthCheckDatabase, where events are keyed by
 * their EventType ordinal, counted per type, and deleted per type when older than a given day. For
 * example, with ANR events from 10 days ago and from now and a cutoff of today's epoch day minus
 * 7, only the old ANR is dropped. The CRASH event of the same age stays, because deletion is by
 * type.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database

import androidx.room.Room
import com.drabenex.xmediator.healthcheck.domain.EventType
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HealthCheckRoomRepositoryTest {
    @Test
    fun `the health database counts the events of a type, and drops that type's events older than the oldest day`() = runBlocking {
        // The database is in memory, so each run starts empty; it is closed at the end.
        val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), HealthCheckDatabase::class.java).build()
        val repository = HealthCheckRoomRepository(database)
        val anr = EventType.ANR.ordinal
        val crash = EventType.CRASH.ordinal
        val now = System.currentTimeMillis()
        repository.addEvent(Event(type = anr, timestamp = now - TimeUnit.DAYS.toMillis(10)))
        repository.addEvent(Event(type = anr, timestamp = now))
        repository.addEvent(Event(type = crash, timestamp = now - TimeUnit.DAYS.toMillis(10)))
        assertEquals(2, repository.getEventCountByType(anr))

        // The cutoff is a count of days since the epoch, not milliseconds.
        repository.deleteOutdatedEvents(TimeUnit.MILLISECONDS.toDays(now) - 7, anr)

        assertEquals(1, repository.getEventCountByType(anr))
        assertEquals(1, repository.getEventCountByType(crash))
        database.close()
    }
}
