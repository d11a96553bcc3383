/*
 * Lists the ad formats a placement can have, each with its wire name and its display name.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

/**
 * value is the ad type's name in requests to the back end; longName is the one written in logs.
 */
enum class AdType(val value: String, val longName: String) {
    INTERSTITIAL("interstitial", "Interstitial"),
    REWARDED("rewarded", "Rewarded"),
    BANNER("banner", "Banner"),
    APP_OPEN("app_open", "AppOpen"),
    NATIVE("native", "Native"),
}
