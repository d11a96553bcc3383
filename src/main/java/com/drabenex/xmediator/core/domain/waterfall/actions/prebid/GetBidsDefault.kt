/*
 * Runs the prebid step ahead of a waterfall request and packs its outcome into a BidResult. invoke
 * reads the session's partners and the current consent once. It then starts one async per
 * client-bidding partner slot and one per server-bidding partner, all in a single coroutineScope,
 * so they run concurrently and invoke returns only when all are done. Every client-bid failure
 * case (wrapper lookup, wrong network kind, adapter creation, bidding, timeout) becomes a
 * PartnerBid with an error string and the elapsed time. Failed server params are dropped. The
 * private constructor leaves create as the only way to build an instance.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions.prebid

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.ServerBidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.prebid.entities.PartnerBid
import com.drabenex.xmediator.core.domain.waterfall.actions.waterfall
import com.drabenex.xmediator.core.infrastructure.repositories.LocalParamsPrebidRepository
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The bidding before one placement's waterfall request. Each partner of the session that bids on
 * the device and has bid slots for the placement bids in each of them for the ad's activity (on the
 * main thread, within the auction timeout), its bid data kept on the device under a key that the
 * bid carries; each partner that bids on the back end gives the values the back end's auction needs.
 */
internal class GetBidsDefault private constructor(
    private val placementId: String,
    private val sessionParamsRepository: SessionParamsRepository,
    private val bidderAdapterFactory: BidderAdapterFactory,
    private val serverBidderAdapterFactory: ServerBidderAdapterFactory,
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
    private val timeProvider: TimeProvider,
    private val activityWeakReference: WeakReference<Activity>,
    private val uuid: String,
    private val dispatchers: CoroutineDispatchers,
) {
    /**
     * coroutineScope ties the async children to this call: if one throws, the others are cancelled
     * and the exception propagates out of invoke.
     */
    suspend operator fun invoke(): BidResult = coroutineScope {
        val partners = sessionParamsRepository.partners
        // Consent is read once and shared by every bid of this call.
        val consent = ConsentConfiguration.from(cmpEnrichedConsentRepository.get())
        // A partner with no bidConfig, or no slots for this placement, contributes no bids; a
        // partner with two slots contributes two.
        val clientBids = partners.filter { it.mode == PartnerMode.CLIENT_BIDDING }
            .flatMap { partner -> partner.bidConfig?.get(placementId).orEmpty().map { slot -> async { bid(partner, slot, consent) } } }
        // Each async yields a name-to-params pair, or null when the partner gave no params.
        val serverParams = partners.filter { it.mode == PartnerMode.SERVER_BIDDING }
            .map { partner -> async { serverParams(partner)?.let { partner.name to it } } }
        // awaitAll keeps the list order, so clientBids follow partner order and then slot order.
        // Null server entries are dropped, and toMap keeps the last value if two partners share a
        // name.
        BidResult(clientBids.awaitAll(), serverParams.awaitAll().filterNotNull().toMap()).also { result ->
            XMediatorLogger.debug(Category.waterfall) { "($uuid) Bids for $placementId: ${result.clientBids}" }
        }
    }

    /**
     * Timing starts before the wrapper lookup, so every PartnerBid latency, including early
     * failures, counts from here.
     */
    private suspend fun bid(partner: Partner, slot: BidSlot, consent: ConsentConfiguration): PartnerBid {
        val start = timeProvider.nowInMilliseconds()
        // Computes the elapsed time at the moment a failure is built, not when the helper is
        // declared.
        fun failure(reason: String) = PartnerBid(partner.name, timeProvider.nowInMilliseconds() - start, error = reason)
        // Both a lookup error and a network that is not a ClientBidderNetwork fail at once,
        // without the main thread or the timeout.
        val network = when (val wrapper = cachingMediationNetworkWrapperProvider.get(partner.classname)) {
            is Either.Error -> return failure(wrapper.error.message)
            is Either.Success -> wrapper.value.network as? ClientBidderNetwork ?: return failure("not a client bidder")
        }
        // The timeout spans both adapter creation and bidding; when it expires the block yields
        // null, which the elvis at the end turns into a "timeout" failure.
        return withTimeoutOrNull(sessionParamsRepository.initParams.auctionTimeout) {
            // Adapter creation and getBids both run on dispatchers.main.
            withContext(dispatchers.main) {
                // return@withContext leaves only the withContext lambda, so the failure becomes
                // the block's value and comes out of withTimeoutOrNull as non-null.
                val adapter = when (val created = bidderAdapterFactory.create(network, slot, consent, activityWeakReference)) {
                    is Either.Error -> return@withContext failure(created.error.toInstanceError().message)
                    is Either.Success -> created.value ?: return@withContext failure("no bidder")
                }
                // On success the bid data is handed to LocalParamsPrebidRepository.store, and the
                // value store returns is kept in the PartnerBid.
                when (val bids = adapter.getBids()) {
                    is Either.Error -> failure(bids.error.toInstanceError().message)
                    is Either.Success -> PartnerBid(
                        partner.name,
                        timeProvider.nowInMilliseconds() - start,
                        bids.value,
                        LocalParamsPrebidRepository.store(bids.value.bidData),
                    )
                }
            }
        } ?: failure("timeout")
    }

    /**
     * Returns null at each failure point: wrapper error, a network that is not a
     * ServerBidderNetwork, adapter creation error, timeout, or an error result from
     * getServerParams.
     */
    private suspend fun serverParams(partner: Partner): Map<String, Any>? {
        val wrapper = cachingMediationNetworkWrapperProvider.get(partner.classname) as? Either.Success ?: return null
        val network = wrapper.value.network as? ServerBidderNetwork ?: return null
        val adapter = (serverBidderAdapterFactory.create(network) as? Either.Success)?.value ?: return null
        // Each server partner gets its own auctionTimeout, running alongside the client bids.
        val params = withTimeoutOrNull(sessionParamsRepository.initParams.auctionTimeout) {
            withContext(dispatchers.main) { adapter.getServerParams() }
        }
        // A timeout gives null params, and the safe cast turns that into null as well.
        return (params as? Either.Success)?.value?.params
    }

    companion object {
        fun create(
            placementId: String,
            sessionParamsRepository: SessionParamsRepository,
            bidderAdapterFactory: BidderAdapterFactory,
            serverBidderAdapterFactory: ServerBidderAdapterFactory,
            cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
            cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
            timeProvider: TimeProvider,
            @Suppress("UNUSED_PARAMETER") application: Application,
            activityWeakReference: WeakReference<Activity>,
            uuid: String,
            dispatchers: CoroutineDispatchers = CoroutineDispatchers(),
        ) = GetBidsDefault(
            placementId, sessionParamsRepository, bidderAdapterFactory, serverBidderAdapterFactory,
            cachingMediationNetworkWrapperProvider, cmpEnrichedConsentRepository, timeProvider, activityWeakReference, uuid, dispatchers,
        )
    }
}
