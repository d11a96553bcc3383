/*
 * Routes AdBufferService calls to one of two implementations, each created lazily on first use.
 * The full-argument getAdBuffered always goes to AdBufferServiceRefactor, and the two-argument one
 * always goes to AdBufferServiceDefault. Only start chooses between them, using
 * XMediatorToggles.isFullscreenRefactorEnabled at call time.
 */
package com.drabenex.xmediator.core.domain.buffer

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.lang.ref.WeakReference

class AdBufferServiceToggleable(
    val dispatchers: CoroutineDispatchers,
    val application: Application
) : AdBufferService {
    /**
     * Lazy, so an implementation is built only when a call first reaches it; both are built from
     * the same dispatchers and application.
     */
    private val adBufferServiceDefault by lazy {
        AdBufferServiceDefault(dispatchers, application)
    }

    private val adBufferServiceRefactor by lazy {
        AdBufferServiceRefactor(dispatchers, application)
    }

    /**
     * Does not read the toggle and always delegates to the refactored service.
     */
    override suspend fun getAdBuffered(
        placementId: String?,
        adType: AdType?,
        activityWeakReference: WeakReference<Activity>?,
        customProperties: CustomProperties?,
        loadListener: LoadListener?,
        test: Boolean,
        verbose: Boolean
    ): Either<WaterfallFailure, WaterfallLoaded> =
        adBufferServiceRefactor.getAdBuffered(
            placementId,
            adType,
            activityWeakReference,
            customProperties,
            loadListener,
            test,
            verbose
        )

    /**
     * Does not read the toggle and always delegates to the default service, passing through its
     * nullable AdBuffer.
     */
    override suspend fun getAdBuffered(placementId: String?, adType: AdType?): AdBuffer? =
        adBufferServiceDefault.getAdBuffered(placementId, adType)

    override fun start(
        test: Boolean,
        verbose: Boolean,
        activityWeakReference: WeakReference<Activity>,
        bufferConfiguration: BufferConfiguration
    ) {
        // The toggle is read on every call, so a change applies to the next start; the return only
        // yields Unit from either branch.
        return if (XMediatorToggles.isFullscreenRefactorEnabled) {
            adBufferServiceRefactor.start(test, verbose, activityWeakReference, bufferConfiguration)
        } else {
            adBufferServiceDefault.start(test, verbose, activityWeakReference, bufferConfiguration)
        }
    }
}
