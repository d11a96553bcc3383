/*
 * Tests that DeviceInformation.getDeviceId reads ANDROID_ID, which is set through Robolectric's
 * Settings.Secure. It also tests CustomProvider's level filter: a property added at MEDIUM is
 * missing from the LOW map and present in the HIGH map.
 */
package com.drabenex.xmediator.core.utils

import android.provider.Settings
import com.drabenex.android.xmediator.device_properties.device.custom.CustomProvider
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceInformationTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun `device id is the upper-case md5 of ANDROID_ID, empty when there is none`() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        // A new DeviceInformation is built for each check, after the setting has changed.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", DeviceInformation(context).getDeviceId())

        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "")
        // An empty ANDROID_ID gives an empty id, not a digest of the empty string.
        assertEquals("", DeviceInformation(context).getDeviceId())
    }

    @Test
    fun `custom properties of a level are given at that level and the ones above it`() {
        val provider = CustomProvider().apply { addProperty("level" to "medium", InfoLevel.MEDIUM) }

        assertEquals(emptyMap<String, Any>(), provider.getInfoMap(InfoLevel.LOW))
        // The MEDIUM property shows up at HIGH but not at LOW, so this filter orders the levels
        // LOW, MEDIUM, HIGH.
        assertEquals(mapOf("level" to "medium"), provider.getInfoMap(InfoLevel.HIGH))
    }
}
