/*
 * Wraps the per-network init results; equals and hashCode are overridden because an array field
 * would otherwise be compared by reference, not content.
 */
package com.drabenex.android.xmediator.unityproxy.dto

/**
 * Entity that represents [MediationResult]'s entities.
 */
data class MediationResultDto(
    val networks: Array<NetworkInitResultDto>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MediationResultDto

        // Element-wise comparison, so two DTOs built from equal network results are equal even
        // when the arrays are distinct objects.
        if (!networks.contentEquals(other.networks)) return false

        return true
    }

    override fun hashCode(): Int {
        return networks.contentHashCode()
    }
}
