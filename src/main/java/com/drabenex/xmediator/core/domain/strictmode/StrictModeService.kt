/*
 * Installs Android StrictMode thread and VM policies whose only penalty is a listener that logs
 * each violation's stack trace as an error through XMediatorLogger. initialize() is the entry
 * point and sets both policies only on API 28 (P) or later, the level penaltyListener needs. Both
 * listeners run on DirectExecutor, so logging happens synchronously on the thread that reported
 * the violation.
 */
package com.drabenex.xmediator.core.domain.strictmode

import android.os.Build
import android.os.Build.VERSION_CODES
import android.os.StrictMode
import androidx.annotation.RequiresApi
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.Executor

class StrictModeService {

    fun initialize() {
        // Below P nothing is set and StrictMode keeps whatever policies were already active.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.P) {
            setThreadPolicy()
            setVmPolicy()
        }
    }

    @RequiresApi(VERSION_CODES.P)
    private fun setVmPolicy() {
        // Only leaked activities, closables, SQLite objects and registrations are checked, not the
        // full detectAll set.
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder()
                .detectActivityLeaks()
                .detectLeakedClosableObjects()
                .detectLeakedSqlLiteObjects()
                .detectLeakedRegistrationObjects()
                .penaltyListener(DirectExecutor(), { violation ->
                    XMediatorLogger.error { "(StrictMode): VM policy violation: ${violation.stackTraceToString()}" }
                })
                .build()
        )
    }

    @RequiresApi(VERSION_CODES.P)
    private fun setThreadPolicy() {
        // setThreadPolicy applies to the calling thread only, so only the thread that runs
        // initialize() is monitored.
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyListener(DirectExecutor(), { violation ->
                    XMediatorLogger.error { "(StrictMode): Thread policy violation: ${violation.stackTraceToString()}" }
                })
                .build()
        )
    }

    // Runs violation callbacks on the thread that reported them.
    private class DirectExecutor : Executor {
        override fun execute(r: Runnable) = r.run()
    }
}
