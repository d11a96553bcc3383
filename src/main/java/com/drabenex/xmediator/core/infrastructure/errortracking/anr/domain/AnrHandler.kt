/*
 * Runs a daemon watchdog thread that checks whether the main thread is responsive. When the system
 * also reports this process as not responding, the handler attributes the main thread's stack to
 * an SDK component and saves an ANR report.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.action.SaveAnr
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService

/**
 * A watchdog: every interval it posts a tick to the main thread. When the tick is still waiting
 * after the interval and the system lists this process as not responding, the main thread's stack
 * is saved as an ANR report if it comes from the SDK.
 */
internal class AnrHandler(
    private val application: Application,
    private val errorAttributionService: ErrorAttributionService,
    private val saveAnr: SaveAnr,
    private val intervalMillis: Long = 5_000,
) {
    @Volatile
    private var started = false

    fun start() {
        // A second call returns at once and leaves a single watchdog thread.
        if (started) return
        started = true
        // The thread is a daemon, so the endless loop never keeps the process alive.
        Thread({ watch() }, "XMediator-ANR-watchdog").apply { isDaemon = true }.start()
    }

    private fun watch() {
        val mainHandler = Handler(Looper.getMainLooper())
        while (true) {
            // A fresh flag each round stops a late tick from the previous round from counting for
            // this one.
            val ticked = java.util.concurrent.atomic.AtomicBoolean(false)
            mainHandler.post { ticked.set(true) }
            Thread.sleep(intervalMillis)
            // A tick still pending after the sleep triggers a report only when the system also
            // lists this process as not responding.
            if (!ticked.get()) notResponding()?.let { shortMsg -> reportMainThread(shortMsg) }
        }
    }

    private fun notResponding(): String? {
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.processesInErrorState
            ?.firstOrNull { it.pid == android.os.Process.myPid() && it.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING }
            ?.shortMsg
    }

    private fun reportMainThread(shortMsg: String) {
        val stacktrace = Looper.getMainLooper().thread.stackTrace
        errorAttributionService.attribute(stacktrace)?.let { saveAnr(it, shortMsg, stacktrace) }
    }
}
