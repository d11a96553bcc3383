package com.drabenex.xmediator.core.domain.fullscreen

import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlin.text.MatchResult

internal object HtmlValidator {

    private val bodyRegex = "(?is)<body[^>]*>(.*?)</body>".toRegex()
    private val commentRegex = "(?is)<!--.*?-->".toRegex()

    /**
     * Null or blank is always empty. With the toggle off, any other input counts as non-empty.
     */
    fun isEmptyHtml(html: String?): Boolean {
        if (html.isNullOrBlank()) return true

        // Blank-body normalization only runs while creativeHtmlValidation is on.
        if (!XMediatorToggles.creativeHtmlValidation) return false

        // Uses the first body's contents, or the whole text without a body. For example, "<body>
        // <!-- x --> &nbsp; </body>" normalizes to "".
        val bodyMatch = bodyRegex.find(html)
        val body = bodyMatch?.groupValues?.getOrNull(1) ?: html
        val normalized = body
            .replace(commentRegex, "")
            .replace("&nbsp;", "", ignoreCase = true)
            .trim()

        XMediatorLogger.debug(FullscreenHtmlLoader.TAG) { describeNormalization(normalized, bodyMatch) }

        return normalized.isEmpty()
    }

    private fun describeNormalization(normalized: String, bodyMatch: MatchResult?): String =
        "HTML normalized: isEmpty=${normalized.isEmpty()}, length=${normalized.length}, hasBody=${bodyMatch != null}"
}
