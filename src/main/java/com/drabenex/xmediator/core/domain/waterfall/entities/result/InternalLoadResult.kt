/*
 * Holds the internal record of a waterfall pass and maps it to the public LoadResult. Per-instance
 * outcomes form a sealed hierarchy in which Attempted groups the two kinds that carry a latency.
 * The public mapping keeps only waterfallId, lifecycleId, extras and each instance's id, name,
 * classname and eCPM. It leaves out notifyParams, adConfiguration, stats and extraInstances.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.api.entities.InstanceInformation
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadResult
import kotlin.time.Duration

/**
 * What one waterfall pass did, as the notifications tell it: each instance's result, the extras,
 * the stats the request carried and, for a waterfall with a fast-impression list, the results of
 * the other list.
 */
internal data class InternalLoadResult(
    val waterfallId: String,
    val instances: List<InternalInstanceResult>,
    val lifecycleId: String,
    val extras: Map<String, Any>,
    val adConfiguration: AdConfiguration,
    val customProperties: CustomProperties,
    val adStats: Map<String, Any>,
    val notifyParams: Map<String, Any>?,
    val extraInstances: List<InternalInstanceResult> = emptyList(),
    val waterfallType: WaterfallType = WaterfallType.BASIC,
    val extraInstanceType: WaterfallType = WaterfallType.BASIC,
) {
    /**
     * Another name for adStats.
     */
    val stats: Map<String, Any>
        get() = adStats

    /**
     * Looks only at instances; a Success among extraInstances does not count.
     */
    val isSuccessful: Boolean
        get() = successResultOrNull() != null

    /**
     * The position of the instance that loaded the ad, or null when none did.
     */
    val winnerInstancePosition: Int?
        get() = instances.indexOfFirst { it is InternalInstanceResult.Success }.takeIf { it >= 0 }

    /**
     * Gives the first Success in instance order, and null for an empty list or one with no
     * Success.
     */
    fun successResultOrNull(): InternalInstanceResult.Success? =
        instances.firstNotNullOfOrNull { it as? InternalInstanceResult.Success }
}

/**
 * What one instance of a waterfall gave: an ad, a failure, or nothing, when it was not tried.
 */
internal sealed class InternalInstanceResult {
    /**
     * Lets callers read an instance's details without matching on the subclass.
     */
    abstract val information: InternalInstanceInformation

    /**
     * Unused stays outside Attempted because an instance never tried has no latency.
     */
    sealed class Attempted : InternalInstanceResult() {
        abstract val latency: Duration
    }

    /**
     * creativeId is null when the adapter reported none.
     */
    data class Success(val instance: InternalInstanceInformation, override val latency: Duration, val creativeId: String?) : Attempted() {
        override val information get() = instance
    }

    data class Failure(val instance: InternalInstanceInformation, override val latency: Duration, val error: InstanceError) : Attempted() {
        override val information get() = instance
    }

    data class Unused(val instance: InternalInstanceInformation) : InternalInstanceResult() {
        override val information get() = instance
    }
}

/**
 * Each instance is mapped in order, so positions in the public list match those in instances.
 */
internal fun InternalLoadResult.toPublic() = LoadResult(waterfallId, lifecycleId, instances.map { it.toPublic() }, extras)

/**
 * The public Success repeats the configured eCPM from the back end, since no other price is
 * available here.
 */
private fun InternalInstanceResult.toPublic(): InstanceResult {
    // Built once and shared by every branch below.
    val publicInformation = InstanceInformation(information.id, information.name, information.classname, information.ecpm)
    return when (this) {
        is InternalInstanceResult.Success -> InstanceResult.Success(
            publicInformation, publicInformation.ecpm, latency, creativeId, publicInformation.name, null, MEDIATION, publicInformation.name,
        )
        is InternalInstanceResult.Failure -> InstanceResult.Failure(publicInformation, latency, error)
        is InternalInstanceResult.Unused -> InstanceResult.Unused(publicInformation)
    }
}

/**
 * The mediation that served every instance of a waterfall: this SDK.
 */
private const val MEDIATION = "xmediator"
