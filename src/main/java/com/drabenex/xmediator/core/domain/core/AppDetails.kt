package com.drabenex.xmediator.core.domain.core

/**
 * The app and SDK as the back end sees them in each request.
 */
data class AppDetails(
    val appKey: String,
    val platform: String,
    val sdkVersion: String,
    val packageName: String,
    val appVersion: String,
    val clientVersion: String?,
    val adaptersVersions: Map<String, String>,
)
