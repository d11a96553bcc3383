/*
 * Supplies the server-side auction with this network's bidder token as buyer_uid, read from the
 * network's token cache on each call. A missing or blank token becomes InvalidConfiguration, so
 * the caller gets an Either error instead of a request with an empty id.
 */
package com.drabenex.xmediator.mediation.facebook

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.facebook.utils.facebook

/**
 * Hands the back end's auction the network's bidder token, which the network warms up when it
 * initializes.
 */
internal class ServerBidderAdapterForNetwork(
    private val network: XMediatorFacebookMediationNetwork
) : ServerBidderAdapter {
    override suspend fun getServerParams(): Either<AdapterLoadError, ServerBidderAdapterResponse> {
        val bidderToken = network.bidderTokenProviderCache.fetchBidderToken()
        XMediatorLogger.debug(Category.facebook) { "buyerUID: $bidderToken" }
        // Before initialize there is no token, and no empty buyer_uid is sent.
        return if (bidderToken.isNullOrBlank()) {
            error(AdapterLoadError.InvalidConfiguration)
        } else {
            // The response map holds only buyer_uid; for example, a token "abc" gives {buyer_uid:
            // "abc"}.
            success(ServerBidderAdapterResponse(mapOf("buyer_uid" to bidderToken)))
        }
    }
}
