/*
 * Builds Vungle SDK initialization settings from a loosely typed parameter map. It returns null
 * when the map is absent or has no non-blank "app_id".
 */
package com.drabenex.xmediator.mediation.vungle

class VungleInitParams(
    val appId: String,
    val test: Boolean,
    val verbose: Boolean,
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?
) {
    companion object {
        fun createFrom(params: Map<String, Any>?): VungleInitParams? {
            if (params != null) {
                val appId = params["app_id"] as? String
                // Only a String equal to "true", ignoring case, gives true. A missing key or a
                // non-String value gives false.
                val test = (params["test"] as? String).toBoolean()
                val verbose = (params["verbose"] as? String).toBoolean()
                // Consent flags must be stored as real Booleans. A String such as "true" casts to
                // null and leaves the flag unset.
                val hasUserConsent = params["com_drabenex_xmediator_has_user_consent"] as? Boolean
                val doNotSell = params["com_drabenex_xmediator_do_not_sell"] as? Boolean

                if (!appId.isNullOrBlank()) {
                    return VungleInitParams(
                        appId,
                        test,
                        verbose,
                        hasUserConsent,
                        doNotSell
                    )
                }
            }

            return null
        }
    }
}
