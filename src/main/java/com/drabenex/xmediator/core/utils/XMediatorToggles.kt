/*
 * Holds the set of enabled feature names in memory, backed by private SharedPreferences, and
 * answers each switch with a set lookup. load binds the preferences and fills the set; save swaps
 * the set and writes it. Switches for a single network append the network name, lowercased with
 * the root locale.
 */
package com.drabenex.xmediator.core.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The feature switches the back end turns on for this app: the init response's toggles, each one
 * on when its name is in the set. Each response's toggles are kept for the next start, which
 * reads them back before its own response; on the app's first start every switch is off.
 */
object XMediatorToggles {
    private const val PREFIX = "xmediator_x3m_"
    private const val PREFERENCES_NAME = "com.drabenex.xmediator.toggles"
    private const val TOGGLES_KEY = "toggles"

    /**
     * Null until load; a save before load changes only the set in memory, and nothing is kept.
     */
    private var preferences: SharedPreferences? = null

    /**
     * The set is replaced whole and never changed in place, so a reader on another thread sees
     * either the old set or the new one.
     */
    @Volatile
    var internalToggles: Set<String> = emptySet()

    /** At the start, before any switch is read: the toggles of the last init response. */
    fun load(context: Context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).apply {
            // orEmpty gives the empty set when nothing was ever saved.
            internalToggles = getStringSet(TOGGLES_KEY, null).orEmpty()
        }
    }

    /** An init response's toggles, which replace those in use and those kept for the next start. */
    fun save(toggles: Set<String>) {
        internalToggles = toggles
        // apply writes to disk in the background; the new set is in use at once either way.
        preferences?.edit()?.putStringSet(TOGGLES_KEY, toggles)?.apply()
    }

    /**
     * Gives the raw names, with the prefix included.
     */
    val all: Set<String> get() = internalToggles

    /**
     * Names are stored with the prefix, so isCircuitBreakerEnabled is true only when the set holds
     * xmediator_x3m_circuit_breaker_enabled.
     */
    private fun isOn(name: String) = internalToggles.contains(PREFIX + name)

    val isWaterfallPacingEnabled get() = isOn("waterfall_pacing_enabled")
    val isAllowBannerDisableAutorefresh get() = isOn("allow_banner_disable_autorefresh")
    val isAllowBannerReloadingEnabled get() = isOn("allow_banner_reloading_enabled")
    val isCircuitBreakerEnabled get() = isOn("circuit_breaker_enabled")
    val isLatencyFixDisabled get() = isOn("latency_fix_disabled")
    val isPopulateExtrasEnabled get() = isOn("populate_extras_enabled")
    val isBudgetDynamicStatsEnabled get() = isOn("budget_dynamic_stats_enabled")
    val isUnexpectedFailToLoadLogEnabled get() = isOn("unexpected_fail_to_load_log_enabled")
    val isRecoveryUnexpectedFailEnabled get() = isOn("recovery_unexpected_fail_enabled")
    val isBannerBlockDescendantsFocusabilityEnabled get() = isOn("banner_block_descendants_focusability_enabled")
    val isStrongActivitiesFromTopActivity get() = isOn("strong_activities_from_top_activity")
    val adapterVersionsEnabled get() = isOn("adapter_versions_enabled")
    val bannerAppBidderSizeEnabled get() = isOn("banner_app_bidder_size_enabled")
    val bannerExponentialBackoffDisabled get() = isOn("banner_exponential_backoff_disabled")
    val devicePropertiesEnabled get() = isOn("device_properties_enabled")
    val trackingEnabled get() = isOn("tracking_enabled")
    val detectStrictModeViolationsEnabled get() = isOn("detect_strict_mode_violations_enabled")
    val healthTrackingEnabled get() = isOn("health_tracking_enabled")
    val useMediationActivity get() = isOn("use_mediation_activity")

    /**
     * Whether the impression of a full-screen ad of this network is counted when the network
     * reports it, rather than when the ad is shown.
     */
    fun trackNetworkSdkFullscreenImpressionEnabled(networkName: String?) =
        networkName != null && isOn("track_network_sdk_fullscreen_impression_" + networkName.lowercase())
}
