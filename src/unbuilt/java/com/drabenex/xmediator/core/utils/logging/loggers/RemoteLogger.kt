/*
 * Filters log calls by the configuration's category and level rules, then formats each accepted
 * message with LogsFormatterService on a separate coroutine and hands it to a PapertrailLogger.
 * Each call launches its own coroutine on the IO scope, so messages can reach the sender out of
 * order.
 */
package com.drabenex.xmediator.core.utils.logging.loggers

import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.Logger
import com.drabenex.xmediator.core.utils.logging.config.RemoteLoggerConfiguration
import com.drabenex.xmediator.core.utils.logging.service.LogsFormatterService
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

internal class RemoteLogger(
    private val config: RemoteLoggerConfiguration,
    private val logsFormatterService: LogsFormatterService,
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    okHttpClient: OkHttpClient? = null,
    private val papertrailLogger: PapertrailLogger? = buildHttpLogger(config, okHttpClient),
) : Logger {

    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }

    override suspend fun init() {
        // Returns once the coroutine is launched, without waiting for the formatter to finish
        // initialising.
        coroutineScope.launch(exceptionHandler) { logsFormatterService.init() }
    }

    override fun log(timestamp: Long?, category: String, level: Level, message: String) {
        if (config.allows(category, level)) {
            logInternal(message, timestamp, level, category)
        }
    }

    private fun logInternal(message: String, timestamp: Long?, level: Level, category: String) {
        coroutineScope.launch(exceptionHandler) {
            // When papertrailLogger is null, the safe call skips evaluating its argument, so
            // format is not run.
            papertrailLogger?.log(logsFormatterService.format(timestamp, category, level, message))
        }
    }
}
