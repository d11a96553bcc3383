/*
 * Chain link that accepts params whose custom_targeting holds bid_adm, wrapping that value in
 * BidAdmFixed with the log tag.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain

import com.drabenex.xmediator.mediation.prebid_mobile.infrastructure.BidAdmFixed

class AdmLoadParams : LoadParamsSuccess() {
    override val targetKey: String = "bid_adm"

    override fun getBidAdm(bidAdm: String): BidAdmFixed {
        return BidAdmFixed(bidAdm, logTag)
    }
}
