/*
 * Declares where the session's server-given settings live. InitializationRepository fetches the
 * init response as an Either with an HttpError on failure. Initialize copies the response's fields
 * into SessionParamsRepositoryDefault and hands its remote config to RemoteConfigRepository.save.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.InitParams
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams

/**
 * What the init response set for this session, read by requests made later in it.
 */
internal interface SessionParamsRepository {
    var sessionId: String
    var initParams: InitParams
    var statsParams: StatsParams
    var partners: List<Partner>
    /**
     * Initialize overwrites this only when the response carries a retry configuration.
     */
    var retryLoadConfiguration: RetryLoadConfiguration.Enabled
    /**
     * Initialize does not set this one.
     */
    var fullscreenAdsRetryConfiguration: RetryLoadConfiguration.Enabled
}

internal interface InitializationRepository {
    /**
     * Suspending; the request is built by InitializationRequestFactory before the call.
     */
    suspend fun find(initializationRequest: InitializationRequest): Either<HttpError, InitResponse>
}

/**
 * The back end's remote config, kept between sessions.
 */
interface RemoteConfigRepository {
    /**
     * classOf gives the type the stored value is read as.
     */
    fun <K> getConfig(key: String, classOf: Class<K>): K?

    fun hasKey(key: String): Boolean

    /**
     * Takes the whole map; Initialize calls it on every successful init.
     */
    suspend fun save(value: Map<String, *>)
}
