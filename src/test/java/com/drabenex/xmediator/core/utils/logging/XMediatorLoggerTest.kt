package com.drabenex.xmediator.core.utils.logging

import android.util.Log
import com.drabenex.xmediator.core.utils.logging.appenders.LocalLoggingAppender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class XMediatorLoggerTest {
    @After
    fun tearDown() = XMediatorLogger.clear()

    @Test
    fun `lines reach logcat through the local appender, tagged with their category`() {
        XMediatorLogger.warning(Category("ADS")) { "before" }
        XMediatorLogger.addLoggingAppender(LocalLoggingAppender())
        XMediatorLogger.warning(Category("ADS")) { "no fill" }
        XMediatorLogger.debug { "plain" }

        val lines = ShadowLog.getLogs().filter { it.tag.startsWith("[XMed:") }.map { Triple(it.type, it.tag, it.msg) }
        assertEquals(listOf(Triple(Log.WARN, "[XMed:ADS]", "no fill"), Triple(Log.DEBUG, "[XMed:DEFAULT]", "plain")), lines)
    }
}
