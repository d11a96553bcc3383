/*
 * Collects OS version and locale properties into a string map, adding more fields as the requested
 * detail level rises. initialize stores the application and caches the default WebView user agent
 * once. getInfoMap then merges maps for the low, medium and high levels, each gated by level and
 * API version. After close, country and language come back empty, but the cached user agent stays.
 */
package com.drabenex.android.xmediator.device_properties.device.software

import android.app.Application
import android.content.res.Configuration
import android.os.Build
import android.webkit.WebSettings
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider
import com.drabenex.android.xmediator.device_properties.domain.key

class SoftwareProvider(private val infoLevel: InfoLevel = InfoLevel.LOW) :
    PropertyProvider {

    /**
     * Set by initialize and cleared by close. getInfoMap reads it on each call to get the current
     * locale.
     */
    private var context: Application? = null

    /**
     * Stays null until initialize runs. getLowSoftwareInfo reports null as an empty string.
     */
    private var userAgent: String? = null

    private fun getHighSoftwareInfo(currentLevel: InfoLevel): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // HIGH
        if (currentLevel >= InfoLevel.HIGH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            map[Key.SOFTWARE_OS_VERSION_CODENAME.key()] = Build.VERSION.CODENAME.toString()
            map[Key.SOFTWARE_OS_VERSION_PREVIEW_SDK_INT.key()] = Build.VERSION.PREVIEW_SDK_INT.toString()
        }
        return map.toMap()
    }

    private fun getLocaleCountry(config: Configuration?): String {
        // Below API 24 this reads the single locale; from API 24 on it reads the first entry of
        // the locale list. A null configuration gives an empty string.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            config?.locale?.country ?: ""
        } else {
            config?.locales?.get(0)?.country ?: ""
        }
    }

    private fun getLocaleLanguage(config: Configuration?): String {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            config?.locale?.language ?: ""
        } else {
            config?.locales?.get(0)?.language ?: ""
        }
    }

    private fun getLowSoftwareInfo(): Map<String, String> {
        return mapOf(
            Key.SOFTWARE_OS_VERSION.key() to Build.VERSION.SDK_INT.toString(),
            Key.SOFTWARE_OS_VERSION_RELEASE.key() to Build.VERSION.RELEASE.toString(),
            Key.SOFTWARE_USER_AGENT.key() to (userAgent ?: ""),
            Key.SOFTWARE_COUNTRY.key() to getLocaleCountry(context?.resources?.configuration),
            Key.SOFTWARE_LANGUAGE.key() to getLocaleLanguage(context?.resources?.configuration)
        )
    }

    private fun getMediumSoftwareInfo(currentLevel: InfoLevel): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // MEDIUM
        if (currentLevel >= InfoLevel.MEDIUM) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                map[Key.SOFTWARE_OS_VERSION_SECURITY_PATCH.key()] = Build.VERSION.SECURITY_PATCH.toString()
            }
            map[Key.SOFTWARE_OS_VERSION_INCREMENTAL.key()] = Build.VERSION.INCREMENTAL.toString()
        }
        return map.toMap()
    }

    private fun retrieveData() {
        userAgent = try {
            // Any exception here, including a failing WebView, leaves an empty user agent.
            WebSettings.getDefaultUserAgent(context!!)
        } catch (e: Exception) {
            ""
        }
    }

    override fun close() {
        context = null
    }

    override fun getInfoMap(infoLevel: InfoLevel): Map<String, String> {
        // UNSET falls back to the constructor level, which defaults to LOW. For example, UNSET on
        // a MEDIUM provider adds the incremental build and, on API 23+, the security patch.
        val currentLevel = if (infoLevel == InfoLevel.UNSET) this.infoLevel else infoLevel
        // Map plus lets later maps win on a shared key.
        return getLowSoftwareInfo() + getMediumSoftwareInfo(currentLevel) + getHighSoftwareInfo(currentLevel)
    }

    override fun initialize(application: Application) {
        context = application
        retrieveData()
    }
}
