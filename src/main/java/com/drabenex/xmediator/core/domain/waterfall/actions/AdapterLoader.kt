/*
 * Turns one waterfall instance into a loaded ad. A LoadableFactory for each format chooses which
 * of the network's creation methods is called, and banners are wrapped in BannerLoadable.
 * AdapterLoader then gets the shared network wrapper, waits for its one-time start, builds the
 * params, creates the adapter on the main dispatcher, and bridges its load callbacks into one
 * suspending call bounded by the given timeout. Adapters that fail or time out are destroyed here;
 * a loaded one goes back to the caller, who owns it from then on.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.banner.states.BannerAdapterWrapper
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.initialization.entities.toInitPartner
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdapterLoadResult
import com.drabenex.xmediator.core.infrastructure.repositories.LocalParamsPrebidRepository
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Creates one ad format's adapter from a network: the waterfall's loadable.
 */
internal interface LoadableFactory {
    /**
     * AdapterLoader calls this on the main dispatcher.
     */
    suspend fun create(
        network: MediationNetwork,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, Loadable>
}

/**
 * Each format's factory only picks the network's matching creation method and returns the
 * network's result as is, errors included.
 */
internal class InterstitialLoadableFactory : LoadableFactory {
    override suspend fun create(network: MediationNetwork, params: Map<String, Any>, application: Application, activityWeakReference: WeakReference<Activity>) =
        network.createInterstitialAdapter(params, application, activityWeakReference)
}

internal class RewardedLoadableFactory : LoadableFactory {
    override suspend fun create(network: MediationNetwork, params: Map<String, Any>, application: Application, activityWeakReference: WeakReference<Activity>) =
        network.createRewardedAdapter(params, application, activityWeakReference)
}

internal class AppOpenLoadableFactory : LoadableFactory {
    override suspend fun create(network: MediationNetwork, params: Map<String, Any>, application: Application, activityWeakReference: WeakReference<Activity>) =
        network.createAppOpenAdapter(params, application, activityWeakReference)
}

/**
 * Converts the public Banner.Size with BannerSize.from, then wraps the adapter twice,
 * BannerAdapterWrapper inside and BannerLoadable outside; an error passes through unchanged.
 */
internal class BannerLoadableFactory(private val bannerSize: Banner.Size) : LoadableFactory {
    override suspend fun create(
        network: MediationNetwork,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, Loadable> =
        when (val adapter = network.createBannerAdapter(BannerSize.from(bannerSize), params, application, activityWeakReference)) {
            is Either.Error -> Either.Error(adapter.error)
            is Either.Success -> Either.Success(BannerLoadable(BannerAdapterWrapper(adapter.value)))
        }
}

/**
 * A network's banner as a waterfall loads it: ready once it loaded. Its adapter keeps the show
 * events it tells until the banner that shows it listens.
 */
internal class BannerLoadable(val bannerAdapter: BannerAdapter) : Loadable {
    /**
     * Set only by a successful load; a failure leaves it as it was.
     */
    private var loaded = false

    override var loadListener: LoadableListener? = null

    override fun load() {
        // A new inner listener is set on each load and reads loadListener at callback time, so a
        // listener set after load still hears the result.
        bannerAdapter.loadListener = object : LoadableListener {
            override fun onLoaded(adapterLoadInfo: AdapterLoadInfo) {
                loaded = true
                loadListener?.onLoaded(adapterLoadInfo)
            }

            override fun onFailedToLoad(error: AdapterLoadError) {
                loadListener?.onFailedToLoad(error)
            }
        }
        // The inner listener is set first, so a callback made during load is not lost.
        bannerAdapter.load()
    }

    override fun isReady() = loaded

    /**
     * Forwards to the wrapped adapter and does not reset loaded.
     */
    override fun destroy() = bannerAdapter.destroy()
}

/**
 * Loads one waterfall instance: finds its network by class name, starts it (at once when the
 * session already did), creates its adapter with the instance's params (those a bid left on the
 * device included) and the consent, and loads it on the main thread within the time it is given.
 */
internal class AdapterLoader(
    private val uuid: String,
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val dispatchers: CoroutineDispatchers,
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity>,
    private val factory: LoadableFactory,
    private val timeProvider: TimeProvider,
) {
    /**
     * Errors are split by stage. Lookup, start, creation and timeout give Either.Error, while a
     * network's load failure gives a Success holding AdapterLoadResult.Failure, so a caller can
     * tell a failed instance from one that never got to load.
     */
    suspend fun load(configuration: WaterfallAdapterConfiguration, timeoutMillis: Long): Either<InstanceError, AdapterLoadResult> {
        // The clock starts before lookup and start, so the latency includes them: a start at 1000,
        // with start and creation done by 1200 and the load done at 1450, gives 450 ms.
        val start = timeProvider.nowInMilliseconds()
        val wrapper = when (val found = cachingMediationNetworkWrapperProvider.get(configuration.classname)) {
            is Either.Error -> return Either.Error(found.error)
            is Either.Success -> found.value
        }
        // Uses the session's init timeout, not timeoutMillis. After a first success, the wrapper
        // returns at once.
        val initialized = wrapper.initialize(
            configuration.toInitPartner(), SessionParamsRepositoryDefault.initParams.initTimeout, application, activityWeakReference,
        )
        if (initialized is Either.Error) return Either.Error(initialized.error)

        // Consent is read now, not at start, and on a duplicate key it wins over the instance's
        // params.
        val params = localParams(configuration.params) + wrapper.consentParams()
        // The adapter is created on the main dispatcher, like the load below, and a creation error
        // is mapped to its InstanceError.
        val adapter = when (val created = withContext(dispatchers.main) { factory.create(wrapper.network, params, application, activityWeakReference) }) {
            is Either.Error -> return Either.Error(created.error.toInstanceError())
            is Either.Success -> created.value
        }
        XMediatorLogger.debug(Category.waterfall) { "($uuid) Loading ${configuration.name}" }
        // On timeout the inner call is cancelled and loaded is null; a callback that arrives later
        // is ignored by the isActive checks.
        val loaded = withTimeoutOrNull(timeoutMillis) { withContext(dispatchers.main) { load(adapter) } }
        val latency = Duration.fromMilliseconds(timeProvider.nowInMilliseconds() - start)
        return when (loaded) {
            // The adapter is destroyed on timeout and on failure, always on the main dispatcher,
            // so only a loaded adapter leaves this method.
            null -> Either.Error<InstanceError, AdapterLoadResult>(InstanceError.Timeout).also { withContext(dispatchers.main) { adapter.destroy() } }
            is Either.Success -> Either.Success(AdapterLoadResult.Success(latency, adapter, loaded.value.creativeId))
            is Either.Error -> Either.Success<InstanceError, AdapterLoadResult>(AdapterLoadResult.Failure(latency, loaded.error))
                .also { withContext(dispatchers.main) { adapter.destroy() } }
        }
    }

    /**
     * Suspends until the adapter reports. The isActive checks ignore a second callback and any
     * callback after cancellation, since resuming twice would throw.
     */
    private suspend fun load(adapter: Loadable) = suspendCancellableCoroutine<Either<AdapterLoadError, AdapterLoadInfo>> { continuation ->
        adapter.loadListener = object : LoadableListener {
            override fun onLoaded(adapterLoadInfo: AdapterLoadInfo) {
                if (continuation.isActive) continuation.resume(Either.Success(adapterLoadInfo))
            }

            override fun onFailedToLoad(error: AdapterLoadError) {
                if (continuation.isActive) continuation.resume(Either.Error(error))
            }
        }
        // The listener is set before load, so an adapter that reports synchronously from inside
        // load is still caught.
        adapter.load()
    }

    /**
     * An instance that won a bid made on the device names the key its bid data is kept under.
     */
    private fun localParams(params: Map<String, Any>): Map<String, Any> =
        (params[LocalParamsPrebidRepository.LOCAL_PARAMS_ID_KEY] as? String)
            ?.let { LocalParamsPrebidRepository.getAndForget(it, params) }
            ?: params
}
