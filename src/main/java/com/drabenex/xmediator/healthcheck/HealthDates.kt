package com.drabenex.xmediator.healthcheck

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * The epoch day `days` days before this calendar's day.
 */
fun Calendar.getEpochDaysFromNow(days: Int): Long = TimeUnit.MILLISECONDS.toDays(timeInMillis) - days
