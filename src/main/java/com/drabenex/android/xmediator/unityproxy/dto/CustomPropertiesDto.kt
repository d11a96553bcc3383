/*
 * Moves custom properties between Unity's string-keyed map and the core entity, in both
 * directions.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.CustomProperties

/**
 * [CustomProperties] as the Unity side builds them: values keyed by string.
 */
class CustomPropertiesDto(val properties: Map<String, Any>) {

    /**
     * toMap copies, so later changes to properties can't reach the built entity.
     */
    internal fun toCustomProperties(): CustomProperties = CustomProperties(properties.toMap())

    companion object {
        fun from(customProperties: CustomProperties) = CustomPropertiesDto(customProperties.all)
    }
}
