/*
 * Shared networking hooks: a replaceable HTTP client factory, a per-placement pacing clock and an
 * injectable sleep.
 */
package com.drabenex.xmediator.core.infrastructure.api.networking

import okhttp3.OkHttpClient

/**
 * The HTTP client every SDK request starts from.
 */
object OkHttpClientSupplier {
    /**
     * A var holding a factory, so it can be replaced. By default each call returns a new client.
     */
    var okHttpClient: () -> OkHttpClient = { OkHttpClient() }
}

/**
 * Which placements the back end asked to pace, and until when.
 */
interface PacingTimeTracker {
    fun isPacingActive(placementId: String): Boolean

    fun activatePacing(placementId: String, waitTime: Long)
}

class PacingTimeTrackerDefault(private val now: () -> Long = System::currentTimeMillis) : PacingTimeTracker {
    private val pacedUntil = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * A placement never paced reads as 0, which is never later than now. After activatePacing("p",
     * 5000) at time 1000, pacing is active at 5999 and inactive from 6000.
     */
    override fun isPacingActive(placementId: String) = (pacedUntil[placementId] ?: 0L) > now()

    override fun activatePacing(placementId: String, waitTime: Long) {
        // A later call replaces the earlier end time, even when the new wait is shorter.
        pacedUntil[placementId] = now() + waitTime
    }
}

fun interface SleepMillis {
    operator fun invoke(milliseconds: Long)
}

class SleepMillisDefault : SleepMillis {
    /**
     * Blocks the calling thread for the whole duration.
     */
    override fun invoke(milliseconds: Long) = Thread.sleep(milliseconds)
}
