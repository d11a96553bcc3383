/*
 * Extracts the rendered HTML of a fullscreen ad from its WebView and logs it with the ad's
 * identifying fields. extract first runs ProgressWaiter on the main dispatcher, which polls load
 * progress for up to 5000 ms and then asks owner.fetchHtml. A null result falls back to
 * owner.extractViaReflection. HtmlValidator then decides whether to stop with an "HTML is empty"
 * log or to write the HTML under HTML_LOG_TAG.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.webkit.WebView
import com.drabenex.android.xmediator.device_properties.device.software.StackTraceFormatter
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class HtmlExtractor(
    private val owner: FullscreenHtmlLoader,
    private val webView: WebView
) {

    companion object {

        private fun logReflectionFallback(owner: FullscreenHtmlLoader): String =
            owner.formatLog("evaluateJavascript returned null, falling back to reflection")

        private fun logEmptyHtml(owner: FullscreenHtmlLoader): String =
            owner.formatLog("HTML is empty")

        /**
         * Builds a pipe-separated record of the ad fields plus the HTML, without formatLog; line
         * breaks are stripped from the HTML first so it stays one log line.
         */
        private fun buildLogMessage(owner: FullscreenHtmlLoader, html: String): String =
            "type:${owner.ad.type.value}|med:${owner.ad.medium}|adnetwork:${owner.ad.adNetwork}|" +
                "ecpm:${owner.ad.ecpm}|iid:${owner.ad.instanceId}|html:$html"

        private fun logExtractionFailure(owner: FullscreenHtmlLoader, e: Exception): String =
            owner.formatLog(StackTraceFormatter.format(e, StringBuilder("Failed to extract HTML: ")))
    }

    suspend fun extract(scope: CoroutineScope) {
        try {
            // WebView is read on the main dispatcher, since WebView calls belong on the UI thread;
            // this may suspend for about five seconds.
            var html = withContext(owner.dispatchers.main.value) {
                ProgressWaiter(webView, owner).run()
            }
            // Reflection also runs after a timeout that left fetchHtml returning null; its own
            // null counts as empty below.
            if (html == null) {
                XMediatorLogger.debug(FullscreenHtmlLoader.TAG) { logReflectionFallback(owner) }
                html = owner.extractViaReflection(webView)
            }
            // Null, blank, or (with the validation toggle on) comment- and &nbsp;-only bodies all
            // stop here without the HTML log.
            if (HtmlValidator.isEmptyHtml(html)) {
                XMediatorLogger.info(FullscreenHtmlLoader.TAG) { logEmptyHtml(owner) }
                return
            }
            // html is non-null here because isEmptyHtml returns true for null; let only narrows
            // the type.
            html?.let { raw ->
                // Line breaks are stripped only for the log line; the HTML itself is left untouched.
                val logSafeHtml = raw
                    .replace("\n", "")
                    .replace("\r", "")

                XMediatorLogger.info(FullscreenHtmlLoader.HTML_LOG_TAG) { buildLogMessage(owner, logSafeHtml) }
            }
        } catch (e: CancellationException) {
            // A cancelled caller stops here too.
            throw e
        } catch (e: Exception) {
            // Every other failure is logged and swallowed, so callers never see it from extract.
            XMediatorLogger.warning(FullscreenHtmlLoader.TAG) { logExtractionFailure(owner, e) }
        }
    }
}
