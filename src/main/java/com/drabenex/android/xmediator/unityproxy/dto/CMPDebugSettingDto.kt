/*
 * Carries the CMP debug geography between Unity and the core as an Int code; a null on either side
 * stays null, so CMPDebugGeography.from only ever gets a code.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.CMPDebugGeography
import com.drabenex.xmediator.core.api.entities.CMPDebugSettings

/**
 * [CMPDebugSettings] for Unity: the debug geography travels as its code.
 */
class CMPDebugSettingDto(val cmpDebugGeography: Int?) {

    internal fun toCMPDebugSettings() = CMPDebugSettings(cmpDebugGeography?.let { CMPDebugGeography.from(it) })

    companion object {
        fun from(cmpDebugSettings: CMPDebugSettings) = CMPDebugSettingDto(cmpDebugSettings.cmpDebugGeography?.value)
    }
}
