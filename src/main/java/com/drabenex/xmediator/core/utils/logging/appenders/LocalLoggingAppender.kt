/*
 * Writes each log line to Logcat through the Log call that matches its level, with the category
 * placed in the tag.
 */
package com.drabenex.xmediator.core.utils.logging.appenders

import android.util.Log
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level

/**
 * Provides a way for sending logs to Android LogCat utility.
 */
class LocalLoggingAppender : LoggingAppender {
    companion object {
        private const val TAG = "XMed"
    }

    /**
     * Any two instances are equal, so the logger's appender set holds at most one of these,
     * however many times one is added.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return true
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun sendLog(category: Category, level: Level, message: String) {
        when (level) {
            Level.DEBUG -> Log.d("[$TAG:${category.value}]", message)
            Level.INFO -> Log.i("[$TAG:${category.value}]", message)
            Level.WARN -> Log.w("[$TAG:${category.value}]", message)
            Level.ERROR -> Log.e("[$TAG:${category.value}]", message)
        }
    }
}
