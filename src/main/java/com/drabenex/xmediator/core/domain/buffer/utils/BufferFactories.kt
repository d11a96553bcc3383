/*
 * Two factories build the steps of a buffered load through DIComponent: the full-screen bidding
 * and the waterfall. Both take the placement's id and ad type and a uuid. The waterfall factory
 * also creates a notifier from the same three values and passes it into the waterfall.
 */
package com.drabenex.xmediator.core.domain.buffer.utils

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfallInterface
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBidsDefault
import java.lang.ref.WeakReference

/**
 * The bidding before a buffered load, as DIComponent builds it for the placement's ad type.
 */
internal object BidFactory {
    /**
     * Passes the placement's ad type as it stands, whatever format the placement has. The uuid and
     * weak activity reference go on to DIComponent untouched.
     */
    fun createBidsDefault(placement: Placement, uuid: String, application: Application, activityWeakReference: WeakReference<Activity>): GetBidsDefault =
        DIComponent.createFullscreenBids(placement.placementId, placement.adType, application, activityWeakReference, uuid)
}

/**
 * The waterfall of a buffered load, as DIComponent builds it, with a notifier of its own.
 */
internal object ResolveWaterfallFactory {
    /**
     * createNotifierService runs on every call, with the same id, type and uuid as the waterfall
     * that receives it.
     */
    fun createResolveWaterfall(
        placement: Placement,
        uuid: String,
        test: Boolean,
        application: Application,
        verbose: Boolean,
        activityWeakReference: WeakReference<Activity>,
    ): ResolveWaterfallInterface = DIComponent.createResolveWaterfall(
        placementId = placement.placementId,
        adType = placement.adType,
        uuid = uuid,
        test = test,
        verbose = verbose,
        application = application,
        activityWeakReference = activityWeakReference,
        notifierService = DIComponent.createNotifierService(placement.placementId, placement.adType, uuid),
    )
}
