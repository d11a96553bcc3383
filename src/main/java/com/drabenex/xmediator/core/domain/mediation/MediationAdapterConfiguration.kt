package com.drabenex.xmediator.core.domain.mediation

/**
 * The settings a configurable network is told of; each says whether it changed.
 */
data class MediationAdapterConfiguration(val userId: MediationAdapterProperty<String?>)
