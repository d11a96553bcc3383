/*
 * Tests XMediatorLogger's appenders and PapertrailLogger's uploads. A line logged before any
 * appender is added never reaches logcat, and debug without a category is tagged DEFAULT. tearDown
 * clears the logger's global appenders after each test. The upload test posts to the back end's
 * /refused-logs path and checks that a second line is still sent after the first.
 */
package com.drabenex.xmediator.core.utils.logging

import android.util.Log
import com.drabenex.xmediator.core.domain.initialization.StandIn
import com.drabenex.xmediator.core.utils.logging.appenders.LocalLoggingAppender
import com.drabenex.xmediator.core.utils.logging.loggers.PapertrailLogger
import kotlinx.coroutines.runBlocking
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
        // This is logged before any appender exists, so it must not show up in the logs.
        XMediatorLogger.warning(Category("ADS")) { "before" }
        XMediatorLogger.addLoggingAppender(LocalLoggingAppender())
        XMediatorLogger.warning(Category("ADS")) { "no fill" }
        XMediatorLogger.debug { "plain" }

        // The tag prefix keeps only this logger's lines and drops Robolectric's and others'.
        val lines = ShadowLog.getLogs().filter { it.tag.startsWith("[XMed:") }.map { Triple(it.type, it.tag, it.msg) }
        assertEquals(listOf(Triple(Log.WARN, "[XMed:ADS]", "no fill"), Triple(Log.DEBUG, "[XMed:DEFAULT]", "plain")), lines)
    }

    @Test
    fun `a failed log upload loses only its own batch and later lines are still sent`() {
        val logger = PapertrailLogger(StandIn.backend.url() + "/refused-logs", "token")
        runBlocking { logger.log("first") }
        // The test waits for the first upload to arrive before logging the second, so the two land
        // at indexes 0 and 1 in order.
        StandIn.await { StandIn.backend.received("/refused-logs").takeIf { it.isNotEmpty() } }
        runBlocking { logger.log("second") }

        assertEquals("second", StandIn.await { StandIn.backend.received("/refused-logs").getOrNull(1) }.body)
    }
}
