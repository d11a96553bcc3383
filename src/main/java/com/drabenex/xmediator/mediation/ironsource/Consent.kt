/*
 * Carries optional do-not-sell and child-directed flags, read from params by key, and a fixed
 * vendor id.
 */
package com.drabenex.xmediator.mediation.ironsource

/**
 * The consent values the waterfall instance's or partner's params carry. A value that is absent
 * or not a Boolean stays null, and a null value leaves the SDK's setting untouched.
 */
internal class Consent(val doNotSell: Boolean?, private val childDirected: Boolean?) {

    fun isChildDirected(): Boolean? = childDirected

    companion object {
        /**
         * ironSource's id in Google's Additional Consent list of ad technology providers.
         */
        val acVendorId: Int? = 2878

        /**
         * as? Boolean yields null for a missing key, a null value or a String such as "true", so
         * only real Booleans come through.
         */
        fun createFrom(params: Map<String, Any?>) = Consent(
            doNotSell = params["com_drabenex_xmediator_do_not_sell"] as? Boolean,
            childDirected = params["com_weldedor_xmediator_is_child_directed"] as? Boolean,
        )
    }
}
