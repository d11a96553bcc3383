/*
 * Queues log messages in a LogBatcher and, every five seconds, posts those gathered as one
 * newline-joined plain-text request. log only enqueues; a coroutine launched from init on a
 * private IO scope drains the batcher each tick and calls sendLogs.
 */
package com.drabenex.xmediator.core.utils.logging.loggers

import com.drabenex.xmediator.core.domain.papertrail.LogBatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit

class PapertrailLogger internal constructor(
    private val host: String,
    private val token: String,
    okHttpClient: OkHttpClient? = null,
) {
    private val api: PapertrailApi
    private val logBuffer: LogBatcher

    init {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        logBuffer = LogBatcher(scope)
        // Retrofit needs a base URL ending in a slash, so host "h" becomes "h/"; a supplied
        // OkHttpClient replaces the default one.
        api = Retrofit.Builder()
            .baseUrl(if (host.endsWith("/")) host else "$host/")
            .apply {
                okHttpClient?.let { client(it) }
            }
            .build()
            .create(PapertrailApi::class.java)

        // Ignores every failure in the drain loop, so it is neither rethrown nor reported.
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
        // Sends a tick each 5000 ms, the first one after that same delay.
        val tickerChannel = ticker(delayMillis = 5000)

        // Every tick, drains the buffered messages and publishes them in one request
        scope.launch(exceptionHandler) {
            tickerChannel.consumeEach {
                val logs = logBuffer.drain()
                // An empty batch sends no request.
                // A failed send loses only its own batch; the loop goes on with the next tick.
                if (logs.isNotEmpty()) {
                    runCatching { sendLogs(logs) }
                }
            }
        }
    }

    private suspend fun sendLogs(logs: List<String>) {
        // Messages ["a", "b"] become the body "a\nb".
        val body = logs.joinToString("\n").toRequestBody("text/plain".toMediaType())
        api.postLogs(host.removeSuffix("/"), token, body)
    }

    suspend fun log(message: String) {
        logBuffer.channel.send(LogBatcher.LogMessage(message))
    }

    companion object
}
