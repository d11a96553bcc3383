package com.drabenex.xmediator.core.infrastructure.dto

import com.google.gson.annotations.SerializedName

/**
 * The remote config's "circuit_breaker": how many failed waterfall requests, with which codes,
 * open the circuit, and for how many milliseconds it stays open.
 */
internal data class CircuitBreakerConfigurationDTO(
    @SerializedName("error_count_threshold") val errorCountThreshold: Int,
    @SerializedName("error_codes") val errorCodes: List<Int>,
    @SerializedName("open_circuit_time") val openCircuitTime: Long,
)
