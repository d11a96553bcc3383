/*
 * Gson-mapped retry settings read from snake_case JSON keys, which can be converted either to a
 * banner RetryLoad or to an enabled RetryLoadConfiguration.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.banner.RetryLoad
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.google.gson.annotations.SerializedName

data class RetryLoadDTO(
    @SerializedName(value = "initial_delay") val initialDelay: Int,
    @SerializedName(value = "multiplier") val multiplier: Float,
    @SerializedName(value = "max_delay") val maxDelay: Int
) {
    fun toRetryLoad() =
        RetryLoad(
            initialDelay = initialDelay,
            multiplier = multiplier,
            maxDelay = maxDelay
        )

    /**
     * The three fields are passed by position, so their order must match the parameters of the
     * Enabled constructor.
     */
    fun toRetryLoadConfiguration() = RetryLoadConfiguration.Enabled(initialDelay, multiplier, maxDelay)
}
