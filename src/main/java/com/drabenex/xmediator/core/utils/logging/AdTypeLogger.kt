/*
 * Sends an ad's lines to XMediatorLogger at the given level under one category.
 */
package com.drabenex.xmediator.core.utils.logging

/**
 * Logs the lines of one ad object under its ad type, each prefixed with the object's short id.
 */
class AdTypeLogger(adTypeName: String, private val uuid: String) {
    private val category = Category(adTypeName)

    fun log(level: Level, message: () -> String) {
        // This stays a lambda, so message runs only if the logger calls it; for example, id
        // 1a2b3c4d and "loaded" give "(1a2b3c4d) loaded".
        val line = { "($uuid) ${message()}" }
        when (level) {
            Level.DEBUG -> XMediatorLogger.debug(category, line)
            Level.INFO -> XMediatorLogger.info(category, line)
            Level.WARN -> XMediatorLogger.warning(category, line)
            Level.ERROR -> XMediatorLogger.error(category, line)
        }
    }
}
