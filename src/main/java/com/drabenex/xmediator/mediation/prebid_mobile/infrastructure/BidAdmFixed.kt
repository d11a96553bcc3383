/*
 * Supplies ad markup that is already in the instance's params, with no network work.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.infrastructure

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.prebid_mobile.domain.BidAdm
import com.drabenex.xmediator.mediation.prebid_mobile.utils.prebidMobile

/**
 * Ad markup that the waterfall instance carries itself.
 */
class BidAdmFixed(private val adm: String, private val logTag: String) : BidAdm {
    override fun getAdm(callback: (Either<AdapterLoadError, String>) -> Unit) {
        XMediatorLogger.debug(Category.prebidMobile) { "$logTag fixed adm" }
        // Answers synchronously on the calling thread, before getAdm returns, unlike BidAdmUrl,
        // which posts to the main thread. Callers must be able to handle the callback firing
        // during the call.
        callback(success(adm))
    }
}
