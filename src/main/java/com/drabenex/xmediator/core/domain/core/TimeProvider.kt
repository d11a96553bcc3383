/*
 * TimeProvider hides the clock, so callers can be given wall-clock or uptime time.
 */
package com.drabenex.xmediator.core.domain.core

import android.os.SystemClock

interface TimeProvider {
    fun nowInMilliseconds(): Long
}

/**
 * Integer division truncates: 1999 ms gives 1 s.
 */
fun TimeProvider.nowInSeconds(): Long = nowInMilliseconds() / 1000

/**
 * Wall-clock time, for timestamps that leave the device.
 */
class StandardClockTimeProvider : TimeProvider {
    override fun nowInMilliseconds(): Long = System.currentTimeMillis()
}

/**
 * Time since boot, unaffected by changes of the wall clock, for measuring how long things take.
 */
class UptimeClockTimeProvider : TimeProvider {
    override fun nowInMilliseconds(): Long = SystemClock.uptimeMillis()
}
