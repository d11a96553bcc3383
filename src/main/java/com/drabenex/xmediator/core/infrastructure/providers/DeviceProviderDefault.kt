/*
 * Builds the Device record for requests by reading five device-property providers into one map and
 * mapping its keys onto Device fields, with a default for each missing value. Screen size in
 * pixels and density decide the phone or tablet label. The finished record is passed through the
 * child-directed clearing step, and the result of that step is what callers get.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.device.custom.CustomProvider
import com.drabenex.android.xmediator.device_properties.device.hardware.HardwareProvider
import com.drabenex.android.xmediator.device_properties.device.memory.MemoryProvider
import com.drabenex.android.xmediator.device_properties.device.network.NetworkProvider
import com.drabenex.android.xmediator.device_properties.device.software.SoftwareProvider
import com.drabenex.android.xmediator.device_properties.domain.CustomKey
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.retrieve
import com.drabenex.xmediator.core.domain.consent.ChildDirectedClearProcessor
import com.drabenex.xmediator.core.domain.tracking.Device
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import kotlin.math.pow
import kotlin.math.sqrt

internal class DeviceProviderDefault(
    private val xifaProvider: XIfaProvider,
    private val childDirectedClearProcessor: ChildDirectedClearProcessor
) : DeviceProvider {

    /**
     * Converts pixels to inches with the density, then compares the diagonal with 7. For example,
     * 1080 by 2400 at 420 ppi gives about 2.57 by 5.71 inches and a diagonal near 6.27, so the
     * result is "phone". When all three values are the 0 defaults, 0 / 0.0 is NaN, the comparison
     * is false, and the result is "phone".
     */
    private fun getDeviceType(width: Int, height: Int, ppi: Int): String {
        val widthInches: Double = width / ppi.toDouble()
        val heightInches: Double = height / ppi.toDouble()

        val diagonalInches =
            sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))

        // A screen diagonal of at least 7 inches counts as a tablet.
        return if (diagonalInches >= 7.0) {
            "tablet"
        } else {
            "phone"
        }
    }
    override suspend fun get(): Device {
        val infoMap = DeviceProperties.getInfoMap(
            providers = listOf(
                SoftwareProvider::class,
                HardwareProvider::class,
                NetworkProvider::class,
                MemoryProvider::class,
                CustomProvider::class
            ),
            infoLevel = InfoLevel.UNSET
        )

        // These three values are read once so that the device type and the h, w and ppi fields
        // come from the same numbers. Each defaults to 0 when the key is absent.
        val height = infoMap.retrieve(Key.HARDWARE_PIXELS_HEIGHT, 0)
        val width = infoMap.retrieve(Key.HARDWARE_PIXELS_WIDTH, 0)
        val ppi = infoMap.retrieve(Key.HARDWARE_DENSITY_DPI, 0)
        val device = Device(
            country = infoMap.retrieve(Key.SOFTWARE_COUNTRY, ""),
            ua = infoMap.retrieve(Key.SOFTWARE_USER_AGENT, ""),
            deviceType = getDeviceType(width, height, ppi),
            orientation = infoMap.retrieve(Key.HARDWARE_ORIENTATION, "portrait"),
            make = infoMap.retrieve(Key.HARDWARE_BRAND, ""),
            model = infoMap.retrieve(Key.HARDWARE_MODEL, ""),
            os = "android",
            osv = infoMap.retrieve(Key.SOFTWARE_OS_VERSION, "0"),
            osvr = infoMap.retrieve(Key.SOFTWARE_OS_VERSION_RELEASE, "0"),
            hwv = infoMap.retrieve(Key.HARDWARE_HWD, ""),
            h = height,
            w = width,
            ppi = ppi,
            ifa = infoMap.retrieve(CustomKey.ADS_IFA, ""),
            xifa = xifaProvider.provide(),
            connectionType = infoMap.retrieve(Key.CONNECTION_TYPE, ""),
            memoryTotal = infoMap.retrieve(Key.MEMORY_TOTAL, -1),
            memoryFree = infoMap.retrieve(Key.MEMORY_FREE, -1),
            memoryThreshold = infoMap.retrieve(Key.MEMORY_THRESHOLD, -1),
            language = infoMap.retrieve(Key.SOFTWARE_LANGUAGE, ""),
        )

        // The clearing step runs only after every field is filled, so any field can be affected by
        // it.
        return childDirectedClearProcessor.clearDevice(device)
    }
}
