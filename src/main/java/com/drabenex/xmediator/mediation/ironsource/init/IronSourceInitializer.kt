/*
 * Parses the ironSource init params and checks them against the last successful init to decide
 * whether the SDK must start. If it must, the code configures the SDK, initializes it and suspends
 * until the init callback answers. lastInitParams is written only on success, so after a failure a
 * later call tries again. isInitialized reports the same state without starting anything.
 */
package com.drabenex.xmediator.mediation.ironsource.init

import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.ironsource.IronSourceInitParams
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.AdFormat
import com.unity3d.ironsourceads.InitListener
import com.unity3d.ironsourceads.InitRequest
import com.unity3d.ironsourceads.IronSourceAds

/**
 * Starts the ironSource SDK once per process. The SDK takes one app key: a later call with another
 * key is a ReInitialization error, and one with the same key answers at once.
 */
internal class IronSourceInitializer {

    /**
     * Readable from outside, but written only here, on a successful init.
     */
    var lastInitParams: IronSourceInitParams? = null
        private set

    suspend fun initialize(params: Map<String, Any>, context: Context): Either<AdapterLoadError, Unit> {
        // Invalid params end the call with their parse error before any SDK call.
        val initParams = when (val parsed = IronSourceInitParams.createFrom(context.applicationContext, params)) {
            is Either.Error -> return error(parsed.error)
            is Either.Success -> parsed.value
        }
        when (val initialized = isInitializedFor(initParams)) {
            is Either.Error -> return error(initialized.error)
            is Either.Success -> if (initialized.value) return success(Unit)
        }
        IronSource.setMediationType(initParams.mediationName)
        // Adapter debug logging is on when either verbose or enableIrsDebugLogs is true; this and
        // the mediation type are set before init.
        IronSource.setAdaptersDebug(initParams.verbose || initParams.enableIrsDebugLogs)
        // The instances that load by id alone use the SDK's demand-only ("legacy") formats.
        val request = InitRequest.Builder(initParams.appKey)
            .withLegacyAdFormats(listOf(AdFormat.BANNER, AdFormat.INTERSTITIAL, AdFormat.REWARDED))
            .build()
        // The continuation handed in is resumed by exactly one of the listener's callbacks, and
        // the value it is resumed with becomes initialize's result.
        return wrapCallback { continuation ->
            IronSourceAds.init(initParams.applicationContext, request, object : InitListener {
                override fun onInitSuccess() {
                    XMediatorLogger.info(Category.ironSource) { "onInitSuccess" }
                    // Stored before resuming, so code that continues after the await already sees
                    // the SDK as initialized.
                    lastInitParams = initParams
                    continuation.resume(success(Unit))
                }

                override fun onInitFailed(error: IronSourceError) {
                    XMediatorLogger.warning(Category.ironSource) { "onInitFailed: $error" }
                    continuation.resume(error(AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage)))
                }
            })
        }
    }

    fun isInitialized(params: Map<String, Any>, context: Context): Either<AdapterLoadError, Boolean> =
        when (val parsed = IronSourceInitParams.createFrom(context.applicationContext, params)) {
            is Either.Error -> error(parsed.error)
            is Either.Success -> isInitializedFor(parsed.value)
        }

    private fun isInitializedFor(params: IronSourceInitParams): Either<AdapterLoadError, Boolean> {
        val last = lastInitParams
        return when {
            last == null -> success(false)
            // Example: after an init with key K, a call with K gives success(true) and one with
            // key L gives the ReInitialization error; before any success, every key gives
            // success(false).
            last.appKey != params.appKey -> error(AdapterLoadError.ReInitialization)
            else -> success(true)
        }
    }
}
