/*
 * ResolveShowableAd asks the buffer service for a placement's ad. It wraps a loaded waterfall in a
 * ShowableAd and passes any failure through untouched. ShowableAd never stores an adapter itself:
 * every call reads waterfallLoaded.mutableLoadable anew, because the adapter there can be replaced
 * until show. For that reason the show and reward listeners live in fields here. Each is pushed
 * into whichever adapter is current, once when it is set and again at show, after the waterfall is
 * consumed.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.domain.buffer.AdBufferServiceDefault
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Rewardable
import com.drabenex.xmediator.core.domain.mediation.adapters.Showable
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import java.lang.ref.WeakReference

/**
 * Gets a full-screen ad for a placement from the buffer service: one it loaded ahead, or one it
 * loads now.
 */
class ResolveShowableAd internal constructor(
    private val placementId: String,
    private val adType: AdType,
    private val activityRef: WeakReference<Activity>,
    private val debugMode: Boolean,
    private val verboseLogs: Boolean,
    private val bufferService: AdBufferServiceDefault,
) {
    /**
     * The load listener, debug and verbose flags go to the buffer service unchanged. Only a
     * Success is rewrapped, so the error type stays WaterfallFailure.
     */
    internal suspend operator fun invoke(
        customProperties: CustomProperties,
        loadListener: LoadListener?,
    ): Either<WaterfallFailure, ShowableAd> =
        when (val result = bufferService.getAdBuffered(placementId, adType, activityRef, customProperties, loadListener, debugMode, verboseLogs)) {
            is Either.Error -> Either.Error(result.error)
            is Either.Success -> Either.Success(ShowableAd(result.value))
        }
}

/**
 * The ad a waterfall loaded, ready to show: the adapter it holds now (a later pass of the waterfall
 * may put a better one in its place until the ad is shown).
 */
internal class ShowableAd(val waterfallLoaded: WaterfallLoaded) {
    val loadResult: InternalLoadResult
        get() = waterfallLoaded.loadResult

    /**
     * The listeners are kept here and handed to the adapter that is shown.
     */
    var showListener: AdapterShowListener? = null
        set(value) {
            // The field is written first, so the listener survives even when the current adapter
            // is not Showable and ignores it.
            field = value
            (waterfallLoaded.mutableLoadable as? Showable)?.showListener = value
        }

    var rewardListener: RewardListener? = null
        set(value) {
            // The same pattern as showListener: only an adapter that is Rewardable receives it.
            field = value
            (waterfallLoaded.mutableLoadable as? Rewardable)?.rewardListener = value
        }

    /**
     * Asks the adapter held now, so the answer can change if a later pass swaps it.
     */
    fun isReady(): Boolean = waterfallLoaded.mutableLoadable.isReady()

    /**
     * The waterfall is consumed first, so the adapter shown is the one that stays.
     */
    fun show(activity: Activity) {
        waterfallLoaded.consumed()
        // Handed again to the adapter now held, which a later pass may have put in place.
        showListener = showListener
        // Assigning each listener to itself runs its setter, which is what pushes the stored value
        // into the current adapter.
        rewardListener = rewardListener
        (waterfallLoaded.mutableLoadable as? Showable)?.show(activity)
    }

    fun clearLoadListener() {
        // Nothing here keeps the load listener, so only the adapter held now loses it.
        waterfallLoaded.mutableLoadable.loadListener = null
    }

    fun clearShowListener() {
        // Goes through the setter, so the current adapter's show listener is cleared too.
        showListener = null
    }

    /**
     * Destroys only the adapter held at the moment of the call.
     */
    fun destroy() = waterfallLoaded.mutableLoadable.destroy()
}
