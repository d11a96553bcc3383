/*
 * Detects main-thread stalls with a watchdog coroutine and keeps their count in the health event
 * store. initialize must run once: it drops events older than the retention window, loads the
 * remaining count, and then starts the watchdog on the IO dispatcher.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.trackers

import android.os.Handler
import android.os.Looper
import com.drabenex.xmediator.healthcheck.HealthTracker
import com.drabenex.xmediator.healthcheck.domain.EventType
import com.drabenex.xmediator.healthcheck.domain.HealthCheckRepository
import com.drabenex.xmediator.healthcheck.domain.Tracker
import com.drabenex.xmediator.healthcheck.getEpochDaysFromNow
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Counts the times the main thread stayed blocked for longer than `thresholdMillis`, over the
 * last `maxRecordDays` days.
 */
class AnrTracker(
    private val logger: (String) -> Unit,
    private val maxRecordDays: Int = HealthTracker.DEFAULT_DB_OUTDATED,
    private val thresholdMillis: Long = 5_000,
) : Tracker {
    private val eventType = EventType.ANR.ordinal
    private var count = 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override suspend fun initialize(healthCheckRepository: HealthCheckRepository) {
        // Pruning comes before counting, so the report covers only the kept days; the cutoff is
        // today's epoch day minus maxRecordDays.
        healthCheckRepository.deleteOutdatedEvents(Calendar.getInstance().getEpochDaysFromNow(maxRecordDays), eventType)
        count = healthCheckRepository.getEventCountByType(eventType) ?: 0
        scope.launch { watch(healthCheckRepository) }
    }

    private suspend fun watch(healthCheckRepository: HealthCheckRepository) {
        val mainHandler = Handler(Looper.getMainLooper())
        while (true) {
            // Each round gets a new flag, so a late post from an earlier round cannot mark this
            // round as answered.
            val ticked = AtomicBoolean(false)
            mainHandler.post { ticked.set(true) }
            delay(thresholdMillis)
            // A stall that spans several rounds counts once per round: with 5,000 ms, a 12-second
            // block that begins with a round misses two posts and adds two events.
            if (!ticked.get()) {
                healthCheckRepository.addEvent(Event(type = eventType, timestamp = System.currentTimeMillis()))
                count++
                logger("Main thread blocked for more than $thresholdMillis ms")
            }
        }
    }

    override fun getReport(): Map<String, Any> = mapOf("total_anr" to count)
}
