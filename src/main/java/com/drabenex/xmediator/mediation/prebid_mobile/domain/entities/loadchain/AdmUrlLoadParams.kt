/*
 * Chain link that accepts params whose custom_targeting holds bid_adm_url, wrapping that value in
 * BidAdmUrl with the log tag.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain

import com.drabenex.xmediator.mediation.prebid_mobile.infrastructure.BidAdmUrl

class AdmUrlLoadParams : LoadParamsSuccess() {
    override val targetKey: String = "bid_adm_url"

    override fun getBidAdm(bidAdm: String): BidAdmUrl {
        return BidAdmUrl(bidAdm, logTag)
    }
}
