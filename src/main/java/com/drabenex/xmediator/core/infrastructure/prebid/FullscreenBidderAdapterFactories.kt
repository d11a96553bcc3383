/*
 * Chooses, for each ad type, which adapter a bidder network should create. Client factories wrap
 * the slot, the consent and a weak activity reference in a BidderConfiguration, then ask the
 * network for that ad type's bidder adapter. Server factories take no configuration and only pick
 * the network's matching server adapter method.
 */
package com.drabenex.xmediator.core.infrastructure.prebid

import android.app.Activity
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.ServerBidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import java.lang.ref.WeakReference

internal class InterstitialBidderAdapterFactory : BidderAdapterFactory {
    /**
     * The activity is held weakly, so a bidder does not keep a finished activity from being
     * collected.
     */
    override suspend fun create(clientBidderNetwork: ClientBidderNetwork, bidSlot: BidSlot, consent: ConsentConfiguration, activityWeakReference: WeakReference<Activity>) =
        clientBidderNetwork.createInterstitialBidderAdapter(BidderConfiguration(bidSlot, consent, activityWeakReference))
}

/**
 * Rewarded ads bid as video.
 */
internal class RewardedBidderAdapterFactory : BidderAdapterFactory {
    override suspend fun create(clientBidderNetwork: ClientBidderNetwork, bidSlot: BidSlot, consent: ConsentConfiguration, activityWeakReference: WeakReference<Activity>) =
        clientBidderNetwork.createVideoBidderAdapter(BidderConfiguration(bidSlot, consent, activityWeakReference))
}

internal class InterstitialServerBidderAdapterFactory : ServerBidderAdapterFactory {
    /**
     * The server factories take no consent or activity, because these create methods do not accept
     * them.
     */
    override fun create(serverBidderNetwork: ServerBidderNetwork) = serverBidderNetwork.createInterstitialServerBidderAdapter()
}

internal class RewardedServerBidderAdapterFactory : ServerBidderAdapterFactory {
    /**
     * On the server side, rewarded also maps to the network's video adapter.
     */
    override fun create(serverBidderNetwork: ServerBidderNetwork) = serverBidderNetwork.createVideoServerBidderAdapter()
}

internal class BannerServerBidderAdapterFactory : ServerBidderAdapterFactory {
    override fun create(serverBidderNetwork: ServerBidderNetwork) = serverBidderNetwork.createBannerServerBidderAdapter()
}
