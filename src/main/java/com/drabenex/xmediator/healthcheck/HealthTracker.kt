/*
 * Sets up a fixed pair of health trackers, one for ANRs and one for crashes, and hands both the
 * same Room-backed repository. initialize opens the database on a background coroutine and returns
 * at once, so the trackers are initialized some time after the call. addExternalProperty passes a
 * key and value on to the trackers that accept external properties.
 */
package com.drabenex.xmediator.healthcheck

import android.app.Application
import com.drabenex.xmediator.healthcheck.domain.ExternalProperty
import com.drabenex.xmediator.healthcheck.domain.ExternalTracker
import com.drabenex.xmediator.healthcheck.domain.Tracker
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckDatabase
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckRoomRepository
import com.drabenex.xmediator.healthcheck.infrastructure.trackers.AnrTracker
import com.drabenex.xmediator.healthcheck.infrastructure.trackers.CrashTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object HealthTracker {

    const val DEFAULT_DB_OUTDATED = 7

    var logger: ((String) -> Unit) = {}

    private val trackers: List<Tracker> = listOf(
        AnrTracker(logger = logger),
        CrashTracker(),
    )

    fun initialize(application: Application) {
        CoroutineScope(Dispatchers.IO).launch {
            val healthCheckDatabase = HealthCheckDatabase.getInstance(application)
            val repository = HealthCheckRoomRepository(healthCheckDatabase)
            trackers.forEach { it.initialize(repository) }
        }
    }

    fun addExternalProperty(externalProperty: ExternalProperty) {
        // Only trackers that implement ExternalTracker receive the property; the others are
        // skipped.
        trackers.filterIsInstance<ExternalTracker>()
            .forEach { it.addExternalProperty(externalProperty) }
    }
}
