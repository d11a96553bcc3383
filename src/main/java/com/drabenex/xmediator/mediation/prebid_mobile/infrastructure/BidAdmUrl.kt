/*
 * Fetches ad markup over HTTP with OkHttp on a shared call factory. The URL is checked before
 * anything is sent, and the request is enqueued so it runs off the caller's thread. Every network
 * outcome is posted back to the main looper as a single Either.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.infrastructure

import android.os.Handler
import android.os.Looper
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.prebid_mobile.domain.BidAdm
import com.drabenex.xmediator.mediation.prebid_mobile.infrastructure.network.RetrofitClientInitializer
import com.drabenex.xmediator.mediation.prebid_mobile.utils.prebidMobile
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * Ad markup fetched with a GET of the URL the waterfall instance carries. A failed request or a
 * status other than 2xx is a failed load; the answer comes on the main thread.
 */
class BidAdmUrl(private val url: String, private val logTag: String) : BidAdm {
    override fun getAdm(callback: (Either<AdapterLoadError, String>) -> Unit) {
        val mainThread = Handler(Looper.getMainLooper())
        // OkHttp's builder throws IllegalArgumentException for a malformed or non-http URL. That
        // failure is reported at once on the calling thread, without a post.
        val request = try {
            Request.Builder().url(url).build()
        } catch (exception: IllegalArgumentException) {
            callback(error(AdapterLoadError.RequestFailed(errorMessage = "invalid adm url", networkErrorMessage = exception.message)))
            return
        }
        XMediatorLogger.debug(Category.prebidMobile) { "$logTag fetching adm from $url" }
        callFactory.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A transport failure such as a timeout or a lost connection becomes RequestFailed
                // with the exception's message and no status code.
                mainThread.post { callback(error(AdapterLoadError.RequestFailed(errorMessage = "adm url failed", networkErrorMessage = e.message))) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, so the body is read and the connection
                // released on OkHttp's thread, before the post.
                val result: Either<AdapterLoadError, String> = response.use {
                    // A 2xx with no body gives empty markup, not an error. A 404 becomes
                    // RequestFailed carrying 404 and the status message.
                    if (it.isSuccessful) success(it.body?.string().orEmpty()) else error(AdapterLoadError.RequestFailed(it.code, "adm url failed", it.message))
                }
                // The result is fully built first, so the main thread only runs the callback.
                mainThread.post { callback(result) }
            }
        })
    }

    /**
     * lazy builds the factory once, on the first fetch, and every instance shares it.
     */
    private companion object {
        /** One client for every fetch: RetrofitClientInitializer builds a new one each call. */
        val callFactory by lazy { RetrofitClientInitializer().callFactory() }
    }
}
