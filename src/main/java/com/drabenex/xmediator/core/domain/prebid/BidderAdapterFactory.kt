/*
 * Defines the two factories the prebid step uses for each ad format. A device bidder's factory
 * gets a slot, consent and activity and may return no adapter, while a back-end bidder's factory
 * needs only its network.
 */
package com.drabenex.xmediator.core.domain.prebid

import android.app.Activity
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import java.lang.ref.WeakReference

/**
 * Creates a device bidder's adapter for one bid slot, in the ad format of the factory, for the ad
 * shown in the activity.
 */
internal interface BidderAdapterFactory {
    /**
     * Success may hold null, so a caller handles three outcomes: an adapter, no adapter, or an
     * AdapterLoadError.
     */
    suspend fun create(
        clientBidderNetwork: ClientBidderNetwork,
        bidSlot: BidSlot,
        consent: ConsentConfiguration,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, BidderAdapter?>
}

/**
 * Creates a back-end bidder's adapter, in the ad format of the factory.
 */
internal interface ServerBidderAdapterFactory {
    /**
     * This create does not suspend, unlike the device bidder's create.
     */
    fun create(serverBidderNetwork: ServerBidderNetwork): Either<AdapterLoadError, ServerBidderAdapter>
}
