/*
 * Parses the Prebid Mobile partner's init params into typed values with defaults.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain.entities

/**
 * The partner's init params: the banner timeout in milliseconds (banner_timeout), debug logs
 * (debug), the consent, and whether registering the Prebid renderer is turned off
 * (fix_banner_timeout_disabled). Missing or unreadable values take the defaults.
 */
class PbmInitParams(
    val bannerTimeout: Int,
    val debug: Boolean,
    val consent: Consent,
    val isFixBannerTimeoutDisabled: Boolean,
) {
    companion object {
        private const val DEFAULT_BANNER_TIMEOUT = 6000

        /**
         * The timeout is parsed through Double, so "5000.7" gives 5000, while "abc" or a missing
         * key give 6000. The two flags are true only for "true" in any case; a missing key gives
         * false because toBoolean on null returns false.
         */
        fun createFrom(params: Map<String, Any>) = PbmInitParams(
            bannerTimeout = params["banner_timeout"]?.toString()?.toDoubleOrNull()?.toInt() ?: DEFAULT_BANNER_TIMEOUT,
            debug = params["debug"]?.toString().toBoolean(),
            consent = Consent.createFrom(params),
            isFixBannerTimeoutDisabled = params["fix_banner_timeout_disabled"]?.toString().toBoolean(),
        )
    }
}
