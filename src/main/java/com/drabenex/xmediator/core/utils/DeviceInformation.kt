/*
 * Derives a device identifier by reading the Android ID from secure settings and turning it into
 * an uppercase hex MD5 digest, or an empty string when no ID is available.
 */
package com.drabenex.xmediator.core.utils

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class DeviceInformation(private val context: Context) {

    private fun md5(input: String): String {
        try {
            val md = MessageDigest.getInstance("MD5")
            md.update(input.toByteArray())
            val bytes = md.digest()
            val sb = StringBuilder()

            for (aByte in bytes) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString
                // gives "ff" rather than a sign-extended eight-digit value.
                var hex = Integer.toHexString(0xFF and aByte.toInt())
                // Pads single-digit values, so 10 becomes "0a" and each byte adds exactly two
                // characters.
                while (hex.length < 2) {
                    hex = "0$hex"
                }
                sb.append(hex)
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return ""
        }

    }

    fun getDeviceId(): String {
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return when {
            TextUtils.isEmpty(androidId) -> {
                ""
            }
            else -> md5(androidId).uppercase()
        }
    }
}
