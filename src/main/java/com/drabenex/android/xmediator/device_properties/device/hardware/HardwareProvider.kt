/*
 * Builds a map of device hardware properties from android.os.Build constants and the application's
 * display resources, split into tiers by InfoLevel. getInfoMap swaps an UNSET level for the
 * constructor default. It then merges three tiers: the low tier (manufacturer, model, brand),
 * which is always included; the medium tier (density, pixel size and orientation); and the high
 * tier (build identifiers). The medium and high tiers are each gated by an ordinal comparison.
 * initialize must run first to capture Resources; before that, or after close, the medium values
 * fall back to zero and portrait.
 */
package com.drabenex.android.xmediator.device_properties.device.hardware

import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import com.drabenex.android.xmediator.device_properties.DevicePropertiesDebugOverrider
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel.HIGH
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel.MEDIUM
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel.UNSET
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider
import com.drabenex.android.xmediator.device_properties.domain.key

/**
 * Class that provides accurate information about the app device and its hardware
 * characteristics (i.e. hardware id, ui size, etc)
 *
 * @property infoLevel initial data collection level
 */
class HardwareProvider(private val infoLevel: InfoLevel = HIGH) : PropertyProvider {

    /**
     * Set by initialize and cleared by close; while null, the medium tier reports zero metrics and
     * portrait orientation.
     */
    private var resources: Resources? = null

    /**
     * Gets Hardware info level HIGH (latest calculated values)
     */
    private fun getHighHardwareInfo(currentLevel: InfoLevel): Map<String, Any> =
        if (currentLevel.ordinal >= HIGH.ordinal) {
            // Reached only when the level's ordinal is at least HIGH's, so this gate depends on
            // the declaration order of InfoLevel.
            mapOf(
                Key.HARDWARE_DEVICE.key() to Build.DEVICE,
                Key.HARDWARE_BOARD.key() to Build.BOARD,
                Key.HARDWARE_TYPE.key() to Build.TYPE,
                Key.HARDWARE_TAGS.key() to Build.TAGS,
                Key.HARDWARE_HOST.key() to Build.HOST,
                Key.HARDWARE_PRODUCT.key() to Build.PRODUCT,
                Key.HARDWARE_DISPLAY.key() to Build.DISPLAY,
                Key.HARDWARE_HWD.key() to Build.HARDWARE
            )
        } else {
            emptyMap()
        }

    /**
     * Gets Hardware info level LOW (latest calculated values)
     */
    private fun getLowHardwareInfo(): Map<String, Any> =
        mapOf(
            Key.HARDWARE_MANUFACTURER.key() to Build.MANUFACTURER,
            Key.HARDWARE_MODEL.key() to (DevicePropertiesDebugOverrider.deviceModel ?: Build.MODEL),
            Key.HARDWARE_BRAND.key() to Build.BRAND
        )

    /**
     * Gets Hardware info level MEDIUM (latest calculated values)
     */
    private fun getMediumHardwareInfo(currentLevel: InfoLevel): Map<String, Any> {
        // Each metric falls back to 0 when resources is null or has no display metrics.
        val dpi = resources?.displayMetrics?.densityDpi ?: 0
        val height = resources?.displayMetrics?.heightPixels ?: 0
        val width = resources?.displayMetrics?.widthPixels ?: 0

        // Width and height are swapped when not in portrait. For example, landscape metrics of
        // 2400 wide by 1080 high are reported as width 1080 and height 2400, so the pair always
        // follows portrait axes.
        return if (currentLevel.ordinal >= MEDIUM.ordinal) {
            mapOf(
                Key.HARDWARE_DENSITY_DPI.key() to dpi,
                Key.HARDWARE_PIXELS_WIDTH.key() to (if (isPortrait(resources)) width else height),
                Key.HARDWARE_PIXELS_HEIGHT.key() to (if (isPortrait(resources)) height else width),
                Key.HARDWARE_ORIENTATION.key() to (if (isPortrait(resources)) ORIENTATION_PORTRAIT else ORIENTATION_LANDSCAPE)
            )
        } else {
            emptyMap()
        }
    }

    /**
     * A missing Resources counts as portrait, and any other configured orientation, including
     * undefined, counts as landscape.
     */
    private fun isPortrait(resources: Resources?): Boolean {
        if (null == resources) {
            return true
        }
        return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    override fun close() {
        resources = null
    }

    override fun getInfoMap(infoLevel: InfoLevel): Map<String, Any> {
        var currentLevel = infoLevel
        if (currentLevel == UNSET) {
            currentLevel = this.infoLevel
        }
        // Map plus keeps the right-hand value when keys collide, so a later tier would override an
        // earlier one for a shared key.
        return getLowHardwareInfo() + getMediumHardwareInfo(currentLevel) + getHighHardwareInfo(currentLevel)
    }

    override fun initialize(application: Application) {
        resources = application.resources
    }

    companion object {
        /**
         * String values written under the orientation key by the medium tier.
         */
        const val ORIENTATION_PORTRAIT = "portrait"
        const val ORIENTATION_LANDSCAPE = "landscape"
    }
}
