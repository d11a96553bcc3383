/*
 * Turns a per-request parameter map into Vungle load settings, yielding null unless "placement_id"
 * is a non-blank String. VungleFullscreenAdapter reads placementId and adMarkup from it for
 * loading, readiness checks and playback.
 */
package com.drabenex.xmediator.mediation.vungle

class VungleLoadParams(
    val placementId: String,
    val test: Boolean,
    val verbose: Boolean,
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val adMarkup: String?
) {
    companion object {
        fun createFrom(params: Map<String, Any>): VungleLoadParams? {
            val placementId = params["placement_id"] as? String
            // As with test, verbose is true only for a String "true" in any case, and false when
            // the key is missing.
            val test = (params["test"] as? String).toBoolean()
            val verbose = (params["verbose"] as? String).toBoolean()
            val hasUserConsent = (params["com_drabenex_xmediator_has_user_consent"] as? Boolean)
            val doNotSell = (params["com_drabenex_xmediator_do_not_sell"] as? Boolean)
            // A missing or non-String markup stays null, and that null is passed on to the SDK
            // unchanged.
            val adMarkup = params["ad_markup"] as? String

            if (!placementId.isNullOrBlank()) {
                return VungleLoadParams(
                    placementId,
                    test,
                    verbose,
                    hasUserConsent,
                    doNotSell,
                    adMarkup
                )
            }

            return null
        }
    }
}
