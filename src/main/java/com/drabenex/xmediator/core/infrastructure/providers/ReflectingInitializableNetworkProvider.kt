/*
 * Turns a class name into a MediationNetwork instance by reflection, and reports any failure as an
 * error value instead of throwing.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork

/**
 * Loads the network class the back end names, by reflection, through its no-argument constructor.
 * A class that is missing, or is no `MediationNetwork`, is an invalid class name.
 */
internal class ReflectingInitializableNetworkProvider {
    /**
     * runCatching catches every failure, so a class with no no-argument constructor, or whose
     * constructor throws, also gives InvalidClassname.
     */
    fun getNetwork(classname: String): Either<InstanceError, MediationNetwork> =
        runCatching { Class.forName(classname).getDeclaredConstructor().newInstance() as MediationNetwork }
            .fold({ Either.Success(it) }, { Either.Error(InstanceError.InvalidClassname) })
}
