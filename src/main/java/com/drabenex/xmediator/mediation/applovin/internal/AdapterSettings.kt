/*
 * Holds mutable switches in one process-wide object, so every MAX adapter reads the same values.
 * Each switch keeps the default shown here until something assigns it.
 */
package com.drabenex.xmediator.mediation.applovin.internal

/**
 * The MAX adapters' switches, which the networks set from the adapter_max_* keys of the partner's
 * params when they start.
 */
internal object AdapterSettings {
    var creativeJsonEnabled = false
    var logHtmlEnabled = true
    var logJsonEnabled = true
    var schedulePollEnabled = false
    var skipDuplicateInjectEnabled = true
    var fixBannerDestroyEnabled = true
    var eventParamsAsStringEnabled = false
    var invalidAdValidationEnabled = true
}
