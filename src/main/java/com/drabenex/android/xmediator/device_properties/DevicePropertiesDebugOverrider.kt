/*
 * Holds two nullable debug values, device model and total memory, both null at start.
 */
package com.drabenex.android.xmediator.device_properties

internal object DevicePropertiesDebugOverrider {
    var deviceModel: String? = null
    var memoryTotal: Long? = null
}
