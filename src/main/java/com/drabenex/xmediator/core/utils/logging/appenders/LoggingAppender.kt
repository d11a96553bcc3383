/*
 * Defines a log destination, which receives a finished line with its category and level and may
 * also use metadata.
 */
package com.drabenex.xmediator.core.utils.logging.appenders

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.Metadata

/**
 * A destination of the lines that XMediatorLogger writes.
 */
interface LoggingAppender {
    /**
     * message is already built text, not a lambda.
     */
    fun sendLog(category: Category, level: Level, message: String)

    /**
     * Appenders that send nothing but the line itself ignore the metadata.
     */
    fun setMetadata(metadata: Metadata) {}
}
