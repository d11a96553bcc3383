/*
 * Implements ExitRepository by asking ActivityManager for this package's recorded process exits
 * and converting them with AppExitMapper. It can filter them by reason and returns the newest one.
 * The first result of findLatestExit, even null, is kept in cacheState for the life of the
 * instance, so later calls ignore their reasons argument. readHistoricalExits is not cached. It
 * gives a single EMPTY placeholder when nothing matches, and an empty list when the system call
 * fails.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.appexit.infrastructure

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import com.drabenex.android.xmediator.device_properties.device.software.StackTraceFormatter
import com.drabenex.xmediator.core.infrastructure.errortracking.appexit.domain.ExitReason
import com.drabenex.xmediator.core.infrastructure.errortracking.appexit.domain.model.AppExitInfo
import com.drabenex.xmediator.core.infrastructure.errortracking.appexit.domain.model.ExitImportance
import com.drabenex.xmediator.core.infrastructure.errortracking.appexit.domain.repository.ExitRepository
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

class AppExitReporter(private val application: Application) : ExitRepository {

    private val tag = Category("APP-EXIT-REPORTER")

    /**
     * Keeps "not looked up yet" apart from "looked up and found nothing" (Cached(null)), which a
     * single nullable field could not.
     */
    sealed class CacheState {
        data object NotCached : CacheState()
        data class Cached(val value: AppExitInfo?) : CacheState()
    }

    private var cacheState: CacheState = CacheState.NotCached

    /**
     * Null is only returned when readHistoricalExits failed and gave an empty list. Otherwise at
     * least the EMPTY placeholder, with timestamp 0, is present.
     */
    override fun findLatestExit(reasons: Set<ExitReason>?): AppExitInfo? {
        when (val state = cacheState) {
            is CacheState.Cached -> {
                XMediatorLogger.debug(tag) { logCachedExit(state) }
                return state.value
            }

            CacheState.NotCached -> {
                // Continue processing
            }
        }

        val exitInfoList = readHistoricalExits(reasons)
        XMediatorLogger.debug(tag) { describeExitCount(exitInfoList) }

        // On equal timestamps the first in list order wins. For example, timestamps 100, 250 and
        // 250 select the second entry.
        val selected = exitInfoList.maxByOrNull { it.timestamp }

        cacheState = CacheState.Cached(selected)
        XMediatorLogger.debug(tag) { logSelectedExit(selected) }

        return selected
    }

    fun readHistoricalExits(reasons: Set<ExitReason>?): List<AppExitInfo> {
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        return try {
            // A pid of 0 asks for every process of the package, and a maxNum of 0 asks for no
            // count limit.
            val mapped = activityManager.getHistoricalProcessExitReasons(application.packageName, 0, 0)
                .map { AppExitMapper.toExitInfo(it) }

            // A null or empty reasons set means no filtering. An empty history is replaced by one
            // EMPTY record, so callers get a value instead of null.
            if (reasons.isNullOrEmpty()) {
                mapped.ifEmpty { listOf(AppExitInfo(ExitReason.EMPTY, 0, null, ExitImportance.UNKNOWN, 0, null)) }
            } else {
                // The return inside apply leaves readHistoricalExits itself. For example, reasons
                // {ANR} with only CRASH records filters to nothing and returns the EMPTY
                // placeholder.
                mapped.filter { reasons.contains(it.reason) }.apply {
                    if (isEmpty()) {
                        return listOf(AppExitInfo(ExitReason.EMPTY, 0, null, ExitImportance.UNKNOWN, 0, null))
                    }
                }
            }
        } catch (e: SecurityException) {
            XMediatorLogger.warning(tag) { describeSecurityFailure(e) }
            emptyList()
        } catch (e: Exception) {
            XMediatorLogger.warning(tag) { describeReadFailure(e) }
            emptyList()
        }
    }

    /**
     * These build log text only inside the logger lambdas.
     */
    companion object {
        private fun logCachedExit(cachedState: CacheState.Cached): String =
            "Returning cached exit info: ${cachedState.value}"

        private fun logSelectedExit(selected: AppExitInfo?): String = "Selected exit: $selected"

        private fun describeReadFailure(exception: Exception): String = StackTraceFormatter.format(
            throwable = exception,
            into = StringBuilder("Unexpected error reading historical process exit reasons: ")
        )

        private fun describeSecurityFailure(exception: SecurityException): String =
            "Unable to read historical process exit reasons: ${exception.message} / ${exception.localizedMessage}"

        private fun describeExitCount(exitInfoList: List<AppExitInfo>): String =
            "Found ${exitInfoList.size} application exits"
    }
}
