/*
 * Lets an appender receive the remote log configuration whenever it is set.
 */
package com.drabenex.xmediator.core.utils.logging.appenders

import com.drabenex.xmediator.core.domain.papertrail.LogConfig

/**
 * An appender that filters what it sends by the remote log configuration.
 */
interface LogConfigAware {
    fun setLogConfig(logConfig: LogConfig)
}
