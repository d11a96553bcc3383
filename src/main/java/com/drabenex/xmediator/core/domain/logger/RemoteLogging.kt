/*
 * SharedPreferencesLoggerRepository turns the stored level and category sets into one LogConfig,
 * and RemoteLoggingAppenderWrapper keeps the last one it read. The appender does nothing until
 * update finds a level; it then creates one logger and reuses it. Each line is filtered by level
 * and category, formatted with the last metadata set, and sent in a coroutine on the IO
 * dispatcher, so sendLog never waits on the network.
 */
package com.drabenex.xmediator.core.domain.logger

import android.content.Context
import com.drabenex.xmediator.core.domain.papertrail.LogConfig
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.Metadata
import com.drabenex.xmediator.core.utils.logging.appenders.LoggingAppender
import com.drabenex.xmediator.core.utils.logging.loggers.PapertrailLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Reads the remote-logging levels and categories the last init response turned on (saved by the
 * infrastructure `SharedPreferencesLoggerRepository` under the same preferences).
 */
internal class SharedPreferencesLoggerRepository(
    context: Context,
    private val userId: String?,
    private val appKey: String,
) {
    private val preferences = context.getSharedPreferences("com.drabenex.xmediator.unity.logging", Context.MODE_PRIVATE)

    /**
     * Null while no level is on; the most verbose level listed wins.
     */
    fun getLogConfig(): LogConfig? {
        // Names match Level ignoring case, and unknown names are dropped. A set holding only
        // unknown names therefore yields no config.
        val levels = preferences.getStringSet("levels", null).orEmpty()
            .mapNotNull { name -> Level.values().firstOrNull { it.name.equals(name, ignoreCase = true) } }
        val categories = preferences.getStringSet("categories", null).orEmpty().map { Category(it) }.toSet()
        // A null userId becomes an empty string in the config.
        return levels.minOrNull()?.let { LogConfig(it, categories, userId.orEmpty(), appKey) }
    }
}

/**
 * Sends the log lines that the saved remote-logging config allows to the log host
 * (`HostSupplier.loggerHost`). `update` rereads the config; until a config is on, nothing is sent.
 */
internal class RemoteLoggingAppenderWrapper(
    private val repository: SharedPreferencesLoggerRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : LoggingAppender {
    @Volatile
    private var logConfig: LogConfig? = null
    private var logger: PapertrailLogger? = null
    @Volatile
    private var metadata: Metadata? = null

    /**
     * Synchronized, so two concurrent updates cannot each create a logger.
     */
    @Synchronized
    fun update() {
        logConfig = repository.getLogConfig()
        // The logger is created once, with the first config's appKey, and kept. A later update
        // that finds no level stops sending through logConfig instead.
        logConfig?.let { if (logger == null) logger = PapertrailLogger(HostSupplier.loggerHost, it.appKey) }
    }

    override fun setMetadata(metadata: Metadata) {
        this.metadata = metadata
    }

    override fun sendLog(category: Category, level: Level, message: String) {
        val config = logConfig ?: return
        val logger = logger ?: return
        // A line passes when its level is not below the config's level and its category is
        // allowed.
        if (level < config.level || !(config.allowsAnyCategory || config.allows(category))) return
        // The metadata's user id wins over the config's, and the country is empty until metadata
        // is set.
        val line = "${level.name} [${category.value}] country=${metadata?.deviceCountry.orEmpty()} " +
            "user=${metadata?.userID ?: config.userId} $message"
        // sendLog returns at once. SupervisorJob keeps one failed send from cancelling the others.
        scope.launch { logger.log(line) }
    }
}
