/*
 * Logs the server's error details for unsuccessful responses. The failure body is read fully into
 * a string. The response is then rebuilt with a new body holding the same bytes and media type, so
 * later readers can still consume it. If the text parses as a JSON object, it is flattened into a
 * key=value list for an info log; otherwise "no data" is logged.
 */
package com.drabenex.xmediator.core.infrastructure.api.interceptors

import com.drabenex.xmediator.core.utils.apiRequest
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject

internal class ResponseErrorLoggerInterceptor : Interceptor {

    @SuppressWarnings("TooGenericExceptionCaught")
    private fun logResponse(code: Int, responseBodyString: String?) {
        if (responseBodyString == null) return
        val errors = try {
            val jsonResponse = JSONObject(responseBodyString)
            // Example: {"a":1,"b":"x"} becomes "Error: [a=1,b=x,]", with a trailing comma and keys
            // in the order keys() yields them.
            buildString {
                append("Error: [")
                jsonResponse.keys().forEach { key ->
                    append("$key=${jsonResponse[key]}")
                    append(",")
                }
                append("]")
            }
        } catch (e: JSONException) {
            "no data"
        }
        XMediatorLogger.info(Category.apiRequest) { "Request failed: code=$code, $errors" }
    }

    @SuppressWarnings("TooGenericExceptionCaught")
    override fun intercept(chain: Interceptor.Chain): Response {
        val response: Response = chain.proceed(chain.request())
        // Successful (200..299) responses are returned untouched.
        return if (!response.isSuccessful) {
            val code = response.code
            val body = response.body
            // string() consumes the body, which can only be read once, so the rebuilt response
            // needs its own copy.
            val bodyString = body?.string()
            val newResponse = response.newBuilder()
                .apply { body?.let { originalBody ->
                    bodyString?.let { bodyStringWithData ->
                        val sameMediaType = originalBody.contentType()
                        val newResponseBody =
                            ResponseBody.create(sameMediaType, bodyStringWithData.toByteArray(Charsets.UTF_8))
                        body(newResponseBody)
                    }
                }
                }.build()
            // Logging failures are swallowed so they never replace the response.
            try {
                logResponse(code, bodyString)
            } catch (ex: Exception) {
                //Do nothing
            }
            // Closes the consumed original body; newResponse carries its own copy.
            body?.close()
            newResponse
        } else {
            response
        }
    }
}
