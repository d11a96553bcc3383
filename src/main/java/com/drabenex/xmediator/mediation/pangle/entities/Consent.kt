/*
 * Reads the three consent flags from a params map.
 */
package com.drabenex.xmediator.mediation.pangle.entities

/**
 * The consent values the partner's or waterfall instance's params carry; a value that is absent
 * or not a Boolean stays null.
 */
internal data class Consent(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val isChildDirected: Boolean?,
) {
    companion object {
        /**
         * as? Boolean keeps only real Booleans: the text "true" or the number 1 gives null, not
         * true.
         */
        fun createFrom(params: Map<String, Any?>) = Consent(
            hasUserConsent = params["com_drabenex_xmediator_has_user_consent"] as? Boolean,
            doNotSell = params["com_drabenex_xmediator_do_not_sell"] as? Boolean,
            isChildDirected = params["com_weldedor_xmediator_is_child_directed"] as? Boolean,
        )
    }
}
