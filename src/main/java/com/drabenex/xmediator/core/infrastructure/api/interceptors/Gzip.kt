/*
 * Builds OkHttp clients with extra interceptors, and gzips outgoing request bodies.
 */
package com.drabenex.xmediator.core.infrastructure.api.interceptors

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

object InterceptorsSupplier {
    /**
     * A null client gets a fresh OkHttpClient. newBuilder leaves the given client unchanged, and
     * the interceptors are added in list order, which is the order they run.
     */
    fun addInterceptors(client: OkHttpClient?, interceptors: List<Interceptor>): OkHttpClient =
        (client ?: OkHttpClient()).newBuilder().apply { interceptors.forEach { addInterceptor(it) } }.build()
}

/**
 * Compresses request bodies and marks them `Content-Encoding: gzip`.
 */
class GzipRequestInterceptor : Interceptor {
    /**
     * Compresses lazily: the body is gzipped as OkHttp writes it out, not up front.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        // Requests with no body or an existing Content-Encoding pass through untouched, so a body
        // is never compressed twice.
        if (body == null || request.header("Content-Encoding") != null) return chain.proceed(request)
        val gzipped = object : RequestBody() {
            override fun contentType(): MediaType? = body.contentType()
            // -1 marks the length as unknown, since the compressed size exists only after writing.
            override fun contentLength() = -1L
            override fun writeTo(sink: BufferedSink) {
                // Closing the gzip sink through use is what writes the gzip trailer after the
                // body.
                GzipSink(sink).buffer().use { body.writeTo(it) }
            }
        }
        // Keeps the original method and headers and replaces only the body, adding the encoding
        // header.
        return chain.proceed(
            request.newBuilder().header("Content-Encoding", "gzip").method(request.method, gzipped).build()
        )
    }
}

