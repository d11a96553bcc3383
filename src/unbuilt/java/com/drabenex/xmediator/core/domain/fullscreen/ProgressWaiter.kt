package com.drabenex.xmediator.core.domain.fullscreen

import android.webkit.WebView
import kotlinx.coroutines.delay

internal class ProgressWaiter(
    private val webView: WebView,
    private val owner: FullscreenHtmlLoader
) {

    private companion object {

        // Polling step and upper bound while waiting for the WebView to finish loading
        val WAIT_INTERVAL_MS = 100L
        val MAX_WAIT_MS = 5000L
    }

    /**
     * Polls every 100 ms for up to 5000 ms (about 50 checks), then fetches the HTML even if
     * loading is unfinished.
     */
    suspend fun run(): String? {
        var waited = 0L
        while (webView.progress < 100 && waited < MAX_WAIT_MS) {
            delay(WAIT_INTERVAL_MS)
            waited += WAIT_INTERVAL_MS
        }
        return owner.fetchHtml(webView)
    }
}
