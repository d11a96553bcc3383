/*
 * Reads COPPA consent from the params.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain.entities

/**
 * The consent that Prebid Mobile takes: whether the app is directed to children (COPPA), null
 * when the params do not say.
 */
class Consent(val isChildDirected: Boolean?) {
    companion object {
        /**
         * Accepts a Boolean or its text. toBooleanStrictOrNull takes only "true" or "false"
         * exactly, so "TRUE" or "1" give null.
         */
        fun createFrom(params: Map<String, Any>): Consent =
            Consent(params["com_weldedor_xmediator_is_child_directed"]?.toString()?.toBooleanStrictOrNull())
    }
}
