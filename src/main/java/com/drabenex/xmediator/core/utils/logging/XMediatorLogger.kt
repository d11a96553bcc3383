/*
 * Fans each log line out to every registered appender, and keeps the latest config and metadata so
 * that appenders added later receive them on registration. Config reaches only appenders
 * implementing LogConfigAware, while metadata reaches all of them.
 */
package com.drabenex.xmediator.core.utils.logging

import com.drabenex.xmediator.core.domain.papertrail.LogConfig
import com.drabenex.xmediator.core.utils.logging.appenders.LogConfigAware
import com.drabenex.xmediator.core.utils.logging.appenders.LoggingAppender

object XMediatorLogger {
    // Lines come from any thread while appenders are added, so the set copies on each change.
    private val appenders: MutableSet<LoggingAppender> = java.util.concurrent.CopyOnWriteArraySet()
    private var logConfig: LogConfig? = null
    private var metadata: Metadata? = null

    /**
     * Messages are lambdas that log evaluates inside its loop, so with no appenders the string is
     * never built, and with several it is built once per appender.
     */
    fun debug(category: Category = Category.default, message: () -> String) = log(category, Level.DEBUG, message)

    fun error(category: Category = Category.default, message: () -> String) = log(category, Level.ERROR, message)

    fun info(category: Category = Category.default, message: () -> String) = log(category, Level.INFO, message)

    fun warning(category: Category = Category.default, message: () -> String) = log(category, Level.WARN, message)

    private fun log(category: Category, verbosity: Level, message: () -> String) {
        for (appender in appenders) {
            appender.sendLog(category, verbosity, message())
        }
    }

    fun addLoggingAppender(appender: LoggingAppender) {
        // An appender added before any setter has run gets nothing here and is updated later, when
        // setMetadata or setLogConfig is called.
        metadata?.let { appender.setMetadata(it) }
        logConfig?.let {
            if (appender is LogConfigAware) {
                appender.setLogConfig(it)
            }
        }
        // Because this is a set, adding an appender equal to one already present keeps a single
        // entry, so its lines are not duplicated.
        appenders.add(appender)
    }

    fun removeLoggingAppender(appender: LoggingAppender) {
        appenders.remove(appender)
    }

    internal fun clear() {
        appenders.clear()
    }

    fun setLogConfig(logConfig: LogConfig) {
        this.logConfig = logConfig
        appenders.forEach {
            if (it is LogConfigAware) {
                it.setLogConfig(logConfig)
            }
        }
    }

    internal fun setMetadata(metadata: Metadata) {
        this.metadata = metadata
        appenders.forEach { appender -> appender.setMetadata(metadata) }
    }
}
