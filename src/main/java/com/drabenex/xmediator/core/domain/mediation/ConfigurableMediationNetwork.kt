/*
 * Its single method receives the whole configuration on each update.
 */
package com.drabenex.xmediator.core.domain.mediation

/**
 * A network that takes changes of the app's settings (such as the user id) after it started.
 */
interface ConfigurableMediationNetwork {
    fun update(configuration: MediationAdapterConfiguration)
}
