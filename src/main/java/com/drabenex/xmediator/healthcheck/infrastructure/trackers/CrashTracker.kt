/*
 * Counts crashes from earlier runs and exposes the total through getReport and DeviceProperties.
 * initialize launches one IO coroutine that stores the repository, prunes crash events older than
 * maxRecordDays, stores a single event when Firebase reports a crash on the previous run, then
 * reads the count back. addExternalProperty forwards each key/value pair to the Firebase and
 * Bugsnag helpers, also on the IO scope.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.trackers

import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.healthcheck.HealthTracker
import com.drabenex.xmediator.healthcheck.domain.EventType
import com.drabenex.xmediator.healthcheck.domain.ExternalProperty
import com.drabenex.xmediator.healthcheck.domain.ExternalTracker
import com.drabenex.xmediator.healthcheck.domain.HealthCheckRepository
import com.drabenex.xmediator.healthcheck.getEpochDaysFromNow
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class CrashTracker(
    private val maxRecordDays: Int = HealthTracker.DEFAULT_DB_OUTDATED,
    private val timeProvider: TimeProvider = DIComponent.standardClockTimeProvider
) : ExternalTracker {

    /**
     * Assigned only inside initialize's coroutine; any read before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var repository: HealthCheckRepository
    /**
     * Locale.US makes TOTAL_CRASH become "total_crash" whatever the device locale.
     */
    private val trackingProperty = Key.TOTAL_CRASH.name.lowercase(Locale.US)
    private val eventType = EventType.CRASH.ordinal
    /**
     * compareAndSet lets only the first successful check record an event for this tracker
     * instance.
     */
    private val isCrashNotRegistered = AtomicBoolean(true)

    /**
     * Holds a count of 0 until updateProperties runs, so an early getReport returns
     * {total_crash=0}.
     */
    private var lastReport: Pair<String, Any> = trackingProperty to 0
    private val bugsnagHelper = BugsnagHelper()
    private val firebaseHelper = FirebaseHelper()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    private fun addToBugsnag(externalProperty: ExternalProperty) {
        bugsnagHelper.addMetadata(externalProperty.key, externalProperty.value)
    }

    private fun addToFirebase(externalProperty: ExternalProperty) {
        firebaseHelper.setCustomKey(externalProperty.key, externalProperty.value)
    }

    private fun didCrashOnPreviousExecution() = firebaseHelper.didCrashOnPreviousExecution()

    private suspend fun trackLastCrash() {
        if (didCrashOnPreviousExecution() && isCrashNotRegistered.compareAndSet(true, false)) {

            val nowInMilliseconds = timeProvider.nowInMilliseconds()
            val event = Event(
                type = eventType,
                timestamp = nowInMilliseconds
            )

            repository.addEvent(event)
            HealthTracker.logger("Crash detected on previous execution")
        }
    }

    private suspend fun updateProperties() {
        // A null count from the repository is reported as 0.
        val count = repository.getEventCountByType(eventType) ?: 0
        lastReport = lastReport.copy(second = count)
        DeviceProperties.addCustomProperty(trackingProperty to count, InfoLevel.UNSET)
    }

    override fun addExternalProperty(externalProperty: ExternalProperty) {
        // Each call gets its own coroutine on Dispatchers.IO, so order across calls is not
        // guaranteed.
        scope.launch {
            addToFirebase(externalProperty)
            addToBugsnag(externalProperty)
        }
    }

    override fun getReport(): Map<String, Any> {
        return mapOf(lastReport)
    }

    override suspend fun initialize(healthCheckRepository: HealthCheckRepository) {
        // Returns right after launching; the steps below run in sequence inside this one
        // coroutine.
        scope.launch {
            this@CrashTracker.repository = healthCheckRepository
            val oldestDay = Calendar.getInstance().getEpochDaysFromNow(maxRecordDays)
            // Pruning first keeps expired crashes out of the count read below.
            this@CrashTracker.repository.deleteOutdatedEvents(oldestDay, eventType)
            trackLastCrash()
            // Counting last includes any crash event just added by trackLastCrash.
            updateProperties()
        }
    }
}
