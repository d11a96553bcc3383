/*
 * Chains itself in front of the default uncaught-exception handler. On a crash it attributes the
 * stack and saves a report when the SDK is involved. It then always passes the exception on.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain

import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action.SaveCrash

/**
 * Saves a report of each uncaught exception that comes from the SDK, then hands the exception on
 * to the handler that was installed before.
 */
internal class CrashHandler(
    private val saveCrash: SaveCrash,
    private val errorAttributionService: ErrorAttributionService,
) : Thread.UncaughtExceptionHandler {
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    fun install() {
        // Installing twice would store this handler as its own predecessor, and a crash would then
        // loop forever.
        if (Thread.getDefaultUncaughtExceptionHandler() === this) return
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // A failure while saving is swallowed so that the crash still reaches the previous
        // handler.
        runCatching {
            errorAttributionService.attribute(throwable.stackTrace)?.let { saveCrash(throwable, it) }
        }
        // With no handler before this one (a plain JVM), the exception is printed as the JVM would.
        previousHandler?.uncaughtException(thread, throwable) ?: throwable.printStackTrace()
    }
}
