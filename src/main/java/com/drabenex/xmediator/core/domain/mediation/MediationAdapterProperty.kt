/*
 * Distinguishes an adapter property left unchanged from one updated with a value.
 */
package com.drabenex.xmediator.core.domain.mediation

sealed class MediationAdapterProperty<out T> {
    object Unchanged : MediationAdapterProperty<Nothing>()
    data class Updated <T>(val value: T) :  MediationAdapterProperty<T>()
}
