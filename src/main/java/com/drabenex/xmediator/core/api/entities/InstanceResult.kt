/*
 * Every instance of a waterfall gets exactly one result: Success, Failure or Unused. All of them
 * share information.
 */
package com.drabenex.xmediator.core.api.entities

import kotlin.time.Duration

/**
 * What one instance of a waterfall gave.
 */
sealed class InstanceResult {
    /**
     * Each variant's information identifies the instance.
     */
    abstract val information: InstanceInformation

    /**
     * The instance loaded an ad: its eCPM, how long it took, and what the network told of the ad.
     */
    data class Success(
        override val information: InstanceInformation,
        val ecpm: Float,
        val latencyInMillis: Duration,
        val creativeId: String?,
        val networkName: String,
        val subNetworkName: String?,
        val mediation: String,
        val adNetwork: String,
    ) : InstanceResult()

    /**
     * The instance was tried and failed: how long it took as a Duration, and the error it gave.
     */
    data class Failure(
        override val information: InstanceInformation,
        val latencyInMillis: Duration,
        val error: InstanceError,
    ) : InstanceResult()

    /**
     * The waterfall ended before this instance was tried.
     */
    data class Unused(override val information: InstanceInformation) : InstanceResult()
}
