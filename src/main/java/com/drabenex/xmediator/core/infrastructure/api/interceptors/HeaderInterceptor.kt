/*
 * Adds identifying headers to every outgoing OkHttp request and picks one of two header sets based
 * on the waterfall pacing toggle. On each call the app key is split into an org id and an app id.
 * When the toggle is on, the user id, xifa and country are fetched once into companion fields
 * shared by all instances, which blocks the thread on first use. They are sent together with the
 * current session id. When the toggle is off, only the app, org, SDK version and platform headers
 * are set.
 */
package com.drabenex.xmediator.core.infrastructure.api.interceptors

import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesServiceDefault
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.XMediatorToggles
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class HeaderInterceptor(
    private val appKey: String,
    private val xIfaProvider: XIfaProvider,
    private val userPropertiesService: UserPropertiesServiceDefault,
    private val deviceProvider: DeviceProvider,
    private val sessionParamsRepository: SessionParamsRepository = SessionParamsRepositoryDefault
) : Interceptor {

    /**
     * These fields are shared by every instance. An empty string means "not loaded yet", so a
     * source that returns an empty value is queried again on the next request.
     */
    companion object {
        private var userId = ""
        private var xifa = ""
        private var country = ""
    }

    /**
     * Example: "abc-def-android" becomes "abc-def", then splits into org "abc" and app "def". With
     * limit 2, "a-b-c" gives org "a" and app "b-c", and a key with no hyphen gives the same string
     * for both.
     */
    private fun getOrgAppHeaders(appKey: String): Pair<String, String> =
        appKey
            .replace("-android", "")
            .split("-", limit = 2)
            .run {
                Pair(this.first(), this.last())
            }

    private fun loadStaticProperties() {
        // runBlocking lets the synchronous intercept call the coroutine-based providers, but it
        // blocks the OkHttp thread until they return.
        runBlocking {
            if (userId.isEmpty()) {
                userId = userPropertiesService.getAllProperties().userId.orEmpty()
            }
            if (xifa.isEmpty()) {
                xifa = xIfaProvider.provide()
            }
            if (country.isEmpty()) {
                country = deviceProvider.get().country
            }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val (orgId, appId) = getOrgAppHeaders(appKey)
        val request = if (XMediatorToggles.isWaterfallPacingEnabled) {
            loadStaticProperties()
            // header() replaces any existing value with the same name instead of adding a
            // duplicate.
            chain.request().newBuilder().run {
                header("x3m-app-id", appId)
                header("x3m-org-id", orgId)
                header("x3m-platform", "android")
                header("x3m-origin", "xmed-1.31.0")
                header("x3m-xifa", xifa)
                header("x3m-user-id", userId)
                header("x3m-country-iso", country)
                header("x3m-session-id", sessionParamsRepository.sessionId)
                build()
            }
        } else {
            chain.request().newBuilder().run {
                header("eter-app-id", appId)
                header("eter-org-id", orgId)
                header("eter-client-sdk-version", "xmed-1.31.0")
                header("eter-platform", "android")
                build()
            }
        }
        return chain.proceed(request)
    }
}
