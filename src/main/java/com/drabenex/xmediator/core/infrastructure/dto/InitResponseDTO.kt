/*
 * Maps the JSON body of the initialization response, read through Gson's SerializedName keys, into
 * the domain InitResponse. Each nested DTO converts itself, and optional sections stay null unless
 * present.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.consent.EconomicArea
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.Stats
import com.drabenex.xmediator.core.infrastructure.dto.buffer.BufferConfigurationDTO
import com.google.gson.annotations.SerializedName

/**
 * The nullable fields (retry_load, economic_area, buffering, sleep_duration) are the only ones the
 * type allows to be absent; all others are declared non-null.
 */
internal data class InitResponseDTO(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("partners") val partners: List<PartnerInitDTO>,
    @SerializedName("init_timeout") val initTimeout: Long,
    @SerializedName("auction_timeout") val auctionTimeout: Long,
    @SerializedName("stats") val stats: StatsDTO,
    @SerializedName("retry_load") val retryLoadConfigurationDTO: RetryLoadDTO?,
    @SerializedName("toggles") val toggles: Set<String>,
    @SerializedName("economic_area") val economicArea: String?,
    @SerializedName("buffering") val bufferConfiguration: BufferConfigurationDTO?,
    @SerializedName("remote_config") val remoteConfig: Map<String, Any>,
    @SerializedName("enable_local_logs") val enableLocalLogs: Boolean,
    @SerializedName("is_test_device") val isTestDevice: Boolean,
    @SerializedName("sleep_duration") val sleepDuration: Long?
) {
    /**
     * Partners are mapped one by one in their original order. Optional sections are converted only
     * when present and otherwise passed on as null. The raw economic area string is wrapped in
     * EconomicArea. A missing sleep_duration falls back to a pacing sleep of 10000, so null gives
     * 10000L while 500 stays 500.
     */
    fun toInitResponse() =
        InitResponse(
            sessionId = sessionId,
            partners = partners.map { it.toPartner() },
            initTimeout = initTimeout,
            auctionTimeout = auctionTimeout,
            stats = stats.toStats(),
            retryLoadConfiguration = retryLoadConfigurationDTO?.toRetryLoadConfiguration(),
            economicArea = economicArea?.let { EconomicArea(it) },
            bufferConfiguration = bufferConfiguration?.toBufferConfiguration(),
            remoteConfig = remoteConfig,
            enableLocalLogs = enableLocalLogs,
            isTestDevice = isTestDevice,
            pacingSleepDuration = sleepDuration ?: 10000L,
        )
}
