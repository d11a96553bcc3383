/*
 * Looks up the installed app's versionName through the package manager for the DIComponent bundle
 * id.
 */
package com.drabenex.xmediator.core.di

import android.content.Context

internal object AppVersionProvider {
    fun invoke(): String {
        // Any exception, or a null versionName, yields an empty string.
        return try {
            val context: Context = DIComponent.application
            val packageName: String = DIComponent.bundleId
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: ""
        } catch (exception: Exception) {
            ""
        }
    }
}
