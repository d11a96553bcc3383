/*
 * Models the outcome of loading one adapter: a success holding the loaded adapter and an optional
 * creative id, or a failure holding the load error, each with its measured latency. Each case
 * builds its matching InternalInstanceResult report from the adapter's waterfall configuration.
 * That configuration supplies the instance information, and the latency is converted to a Kotlin
 * Duration.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration

/**
 * Because the class is sealed, a when over these results only has to cover Success and Failure.
 */
internal sealed class AdapterLoadResult {

    data class Success(
        val latency: Duration,
        val adapter: Loadable,
        val creativeId: String?
    ) : AdapterLoadResult() {

        internal fun toSuccessReport(config: WaterfallAdapterConfiguration): InternalInstanceResult.Success =
            InternalInstanceResult.Success(
                instance = config.toInstanceInformation(),
                latency = latency.toKotlinDuration(),
                creativeId = creativeId,
            )
    }

    data class Failure(
        val latency: Duration,
        val adapterLoadError: AdapterLoadError,
    ) : AdapterLoadResult() {

        /**
         * The adapter-level error is turned into its instance-level form through toInstanceError
         * before it goes into the report.
         */
        internal fun toFailureReport(config: WaterfallAdapterConfiguration): InternalInstanceResult.Failure =
            InternalInstanceResult.Failure(
                instance = config.toInstanceInformation(),
                latency = latency.toKotlinDuration(),
                error = adapterLoadError.toInstanceError()
            )
    }

}
