/*
 * Tracks one native ad through the states held in `status`. `load()` runs a fresh `NativeLoader`
 * and keeps its load context in `Loaded`. `show()` inflates the caller's layout and renders the
 * loaded adapter into it. The first successful show wraps the adapter in a `NativeShowSession` and
 * moves to `Showing`; later `show()` calls reuse that session to render into a new view without
 * changing state. A render failure detaches and destroys the adapter and moves to `ShowFailed`,
 * and `destroy()` does the same teardown but ends in `Destroyed`, so each branch of `show()`
 * depends on the last load, show or destroy.
 */
package com.drabenex.xmediator.core.domain.native_

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.drabenex.xmediator.core.api.Native
import com.drabenex.xmediator.core.api.NativeView
import com.drabenex.xmediator.core.domain.adprovider.AdProviderService
import com.drabenex.xmediator.core.domain.adprovider.adrepository.utils.ShowFailureReason
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallError
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Level
import kotlinx.coroutines.withContext

/**
 * `uuid` identifies this ad in every debug log message built in the companion object;
 * `placementId` is passed unchanged to each `NativeLoader.load` call.
 */
internal class NativeAd(
    val uuid: String,
    private val placementId: String,
    private val adTypeLogger: AdTypeLogger,
    private val adNotifierProvider: AdNotifierProvider,
    private val adProviderService: AdProviderService
) {
    /**
     * Only this class changes `status`: `load()` sets Loading and then Loaded or LoadFailed, the
     * first successful render sets Showing, render or adapter failures set ShowFailed, and
     * `destroy()` sets Destroyed.
     */
    var status: NativeStatus = NativeStatus.Idle()
        private set

    /**
     * True only while Showing and the session reports an impression; every other state, including
     * Loaded, gives false.
     */
    fun hasImpression(): Boolean =
        (status as? NativeStatus.Showing)?.session?.impressed == true

    /**
     * ShowFailed and Destroyed count as not ready, so after either one only a new `load()` makes
     * `show()` usable again.
     */
    val isReady: Boolean
        get() = when (status) {
            is NativeStatus.Idle,
            is NativeStatus.Loading,
            is NativeStatus.LoadFailed,
            is NativeStatus.ShowFailed,
            is NativeStatus.Destroyed -> false
            is NativeStatus.Loaded,
            is NativeStatus.Showing -> true
        }

    /**
     * Each call builds a new loader and goes through Loading. The caller gets only the waterfall,
     * while Loaded keeps the whole load context for show(). A session still showing is torn down
     * first, as destroy() does.
     */
    suspend fun load(): Either<WaterfallError, WaterfallResult> {
        // When Showing, `destroy()` clears the session's listeners and destroys its adapter before
        // the new loader starts, so the old adapter cannot keep reporting into this ad.
        if (status is NativeStatus.Showing) destroy()
        val loader = NativeLoader(
            adTypeLogger = adTypeLogger,
            adNotifierProvider = adNotifierProvider,
            adProviderService = adProviderService
        )
        // Loading holds the loader, so a `show()` that arrives during the suspend below gets
        // NativeError.Loading instead of a render.
        status = NativeStatus.Loading(loader)
        // If this returns an Either.Error, the status becomes LoadFailed and `show()` answers
        // NativeError.LoadFailed until the next successful load.
        return when (val result = loader.load(placementId)) {
            is Either.Error -> {
                status = NativeStatus.LoadFailed(result.error)
                error(result.error)
            }
            is Either.Success -> {
                status = NativeStatus.Loaded(result.value)
                success(result.value.waterfall)
            }
        }
    }

    /**
     * Loaded leads to a first render that creates a session, and Showing leads to a re-render with
     * the existing session. Every other state returns its error without touching the adapter or
     * status.
     */
    suspend fun show(
        container: ViewGroup,
        configuration: NativeRenderConfiguration,
        adSpace: String,
        listener: Native.Listener
    ): Either<NativeError, NativeShowResult> {
        return when (val current = status) {
            is NativeStatus.Loaded -> {
                // If inflation gives no view, the result is returned before the status changes, so
                // the ad stays Loaded and `show()` can be tried again with another container or
                // layout.
                val nativeView = createNativeView(container, configuration.layout)
                    ?: return error(NativeError.ViewCreationFailed(100600))
                renderLoadedAd(
                    loadContext = current.loadContext,
                    container = container,
                    nativeView = nativeView,
                    configuration = configuration,
                    adSpace = adSpace,
                    listener = listener
                )
            }
            is NativeStatus.Showing -> renderLoadedAdapter(
                showSession = current.session,
                container = container,
                configuration = configuration,
                adSpace = adSpace,
                listener = listener
            )
            is NativeStatus.Idle -> error(NativeError.NotLoaded)
            is NativeStatus.Loading -> error(NativeError.Loading)
            is NativeStatus.LoadFailed -> error(NativeError.LoadFailed)
            is NativeStatus.ShowFailed -> error(current.error)
            is NativeStatus.Destroyed -> error(NativeError.Destroyed)
        }
    }

    /**
     * Listeners are cleared before the adapter is destroyed, so no callback the adapter raises
     * while destroying reaches the session or the caller's listener.
     */
    fun destroy() {
        adTypeLogger.log(Level.DEBUG) { destroyLogMessage(this) }
        (status as? NativeStatus.Showing)?.session?.let {
            it.listener = null
            it.adapter.setShowListener(null)
            it.adapter.setLoadListener(null)
            it.adapter.destroy()
        }
        // Set from any state, so a later `show()` returns NativeError.Destroyed until `load()`
        // runs again.
        status = NativeStatus.Destroyed()
    }

    /**
     * Re-show path: the session already exists, so loaded tracking is not repeated, and on success
     * the status stays Showing.
     */
    private suspend fun renderLoadedAdapter(
        showSession: NativeShowSession,
        container: ViewGroup,
        configuration: NativeRenderConfiguration,
        adSpace: String,
        listener: Native.Listener
    ): Either<NativeError, NativeShowResult> {
        val nativeView = createNativeView(container, configuration.layout)
            ?: return error(NativeError.ViewCreationFailed(100600))
        val options = configuration.options
        // The session gets the new ad space and listener before rendering, replacing those from
        // the previous show.
        showSession.adSpace = adSpace
        showSession.listener = listener
        showSession.adapter.setShowListener(showSession)
        // NativeRenderAction runs on the session's main dispatcher because it attaches views
        // inside `container`, and Android views may only be touched on the main thread.
        return when (val showResult = withContext(showSession.dispatchers.main) {
            NativeRenderAction(
                showSession = showSession,
                view = nativeView,
                adSpace = adSpace,
                options = options,
                container = container
            )
        }) {
            is Either.Error -> {
                // A failed re-show tears down the shared adapter, so the ad is lost even though an
                // earlier render succeeded.
                logViewDetached(nativeView)
                showSession.listener = null
                showSession.adapter.setShowListener(null)
                showSession.adapter.setLoadListener(null)
                showSession.adapter.destroy()
                status = NativeStatus.ShowFailed(showResult.error)
                error(showResult.error)
            }
            is Either.Success -> handleShowResult(
                successResult = showResult,
                view = nativeView,
                session = showSession
            )
        }
    }

    /**
     * First-show path: the waterfall's loadable must be a NativeAdapter to build a session.
     * Otherwise loaded and an INVALID_ADAPTER show error are both tracked, and the status becomes
     * ShowFailed with NativeError.NoAdapter.
     */
    private suspend fun renderLoadedAd(
        loadContext: NativeLoadContext,
        container: ViewGroup,
        nativeView: NativeView,
        configuration: NativeRenderConfiguration,
        adSpace: String,
        listener: Native.Listener
    ): Either<NativeError, NativeShowResult> {
        val showSessionResult = (loadContext.waterfall.loadable() as? NativeAdapter)
            ?.let {
                success(
                    NativeShowSession(
                        adResult = loadContext.waterfall.adResult(),
                        tracker = loadContext.tracker,
                        adapter = it,
                        adTypeLogger = loadContext.adTypeLogger
                    )
                )
            }
            ?: run {
                // Loaded is tracked here too, so every first-show attempt records loaded once,
                // whether or not an adapter is found.
                loadContext.tracker.trackLoaded(adSpace)
                loadContext.tracker.trackShowError(ShowFailureReason.INVALID_ADAPTER)
                error(NativeError.NoAdapter)
            }

        return when (showSessionResult) {
            is Either.Error -> {
                status = NativeStatus.ShowFailed(showSessionResult.error)
                error(showSessionResult.error)
            }
            is Either.Success -> showLoadedAd(
                showSessionResult = showSessionResult,
                container = container,
                nativeView = nativeView,
                configuration = configuration,
                adSpace = adSpace,
                listener = listener,
                loadContext = loadContext
            )
        }
    }

    /**
     * Tracks loaded, binds the session to the caller and renders. Only success moves the status
     * from Loaded to Showing.
     */
    private suspend fun showLoadedAd(
        showSessionResult: Either.Success<NativeError, NativeShowSession>,
        container: ViewGroup,
        nativeView: NativeView,
        configuration: NativeRenderConfiguration,
        adSpace: String,
        listener: Native.Listener,
        loadContext: NativeLoadContext
    ): Either<NativeError, NativeShowResult> {
        val showSession = showSessionResult.value
        val options = configuration.options
        showSession.tracker.trackLoaded(adSpace)
        showSession.adSpace = adSpace
        showSession.listener = listener
        // The session is set as the show listener before rendering starts, so the adapter reports
        // to it from the render onward.
        showSession.adapter.setShowListener(showSession)
        return when (val showResult = withContext(showSession.dispatchers.main) {
            NativeRenderAction(
                showSession = showSession,
                view = nativeView,
                adSpace = adSpace,
                options = options,
                container = container
            )
        }) {
            is Either.Error -> {
                logViewDetached(nativeView)
                // On a failed first show the adapter is detached and destroyed, as on a failed
                // re-show, and the status becomes ShowFailed, so this ad cannot be shown again.
                showSession.listener = null
                showSession.adapter.setShowListener(null)
                showSession.adapter.setLoadListener(null)
                showSession.adapter.destroy()
                status = NativeStatus.ShowFailed(showResult.error)
                error(showResult.error)
            }
            is Either.Success -> handleRenderResult(
                successResult = showResult,
                view = nativeView,
                session = showSessionResult.value,
                loadContext = loadContext
            )
        }
    }

    /**
     * Logs which components the view had when rendering failed.
     */
    private fun logViewDetached(nativeView: NativeView) {
        adTypeLogger.log(Level.DEBUG) { showFailureLogMessage(this, nativeView) }
    }

    /**
     * Re-show result: reports the session's stored ad result with `isFirstShow` false and leaves
     * the status as it is.
     */
    private fun handleShowResult(
        successResult: Either.Success<*, *>,
        view: NativeView,
        session: NativeShowSession
    ): Either<NativeError, NativeShowResult> {
        adTypeLogger.log(Level.DEBUG) {
            reShowSuccessLogMessage(
                this,
                view,
                successResult
            )
        }
        return success(
            NativeShowResult(
                adResult = session.adResult,
                isFirstShow = false
            )
        )
    }

    /**
     * First-show result: only here does the status become Showing. The ad result is read again
     * from the waterfall, and `isFirstShow` is true.
     */
    private fun handleRenderResult(
        successResult: Either.Success<*, *>,
        view: NativeView,
        session: NativeShowSession,
        loadContext: NativeLoadContext
    ): Either<NativeError, NativeShowResult> {
        adTypeLogger.log(Level.DEBUG) { showSuccessLogMessage(this, view, successResult) }
        status = NativeStatus.Showing(session)
        return success(
            NativeShowResult(
                adResult = loadContext.waterfall.adResult(),
                isFirstShow = true
            )
        )
    }

    companion object {
        /**
         * Inflates with the container's context. A null return means inflation produced no view,
         * and both show paths turn it into ViewCreationFailed.
         */
        private fun createNativeView(container: ViewGroup, layout: NativeLayout): NativeView? {
            val inflateContext = container.context
            return when (layout) {
                is NativeLayout.LayoutResource -> layout.let {
                    inflateView(inflateContext, it.layoutResId)?.let { view ->
                        val nativeView = NativeView(view)
                        // Each (component, id) entry fills one NativeView slot. An id that is
                        // absent or points at a view of another type leaves the slot null; for
                        // example, TITLE_LABEL mapped to an ImageView gives a null title. If a
                        // component appears twice, the later entry wins.
                        it.componentsResId.forEach { (component, id) ->
                            when (component) {
                                NativeComponent.TITLE_LABEL -> nativeView.title = view.findViewById<View>(id) as? TextView
                                NativeComponent.BODY_LABEL -> nativeView.body = view.findViewById<View>(id) as? TextView
                                NativeComponent.ADVERTISER_LABEL -> nativeView.advertiser = view.findViewById<View>(id) as? TextView
                                NativeComponent.ICON_IMAGE_VIEW -> nativeView.icon = view.findViewById<View>(id) as? ImageView
                                NativeComponent.OPTIONS_VIEW -> nativeView.options = view.findViewById<View>(id) as? ViewGroup
                                NativeComponent.MEDIA_VIEW -> nativeView.media = view.findViewById<View>(id) as? ViewGroup
                                NativeComponent.CALL_TO_ACTION_BUTTON -> nativeView.callToAction = view.findViewById<View>(id) as? Button
                                NativeComponent.STAR_RATING_VIEW -> nativeView.starRating = view.findViewById<View>(id) as? ViewGroup
                                NativeComponent.STORE_LABEL -> nativeView.store = view.findViewById<View>(id) as? TextView
                                NativeComponent.PRICE_LABEL -> nativeView.price = view.findViewById<View>(id) as? TextView
                                // Unlike the other slots there is no safe cast here; the view type
                                // is inferred from the `adBadge` property.
                                NativeComponent.AD_BADGE -> nativeView.adBadge = view.findViewById(id)
                            }
                        }

                        nativeView
                    }
                }
            }
        }

        private fun destroyLogMessage(ad: NativeAd): String {
            return "Destroy {na_id: ${ad.uuid}}"
        }

        private fun showFailureLogMessage(ad: NativeAd, view: NativeView): String {
            return "Show failure. { na_id: ${ad.uuid}, view_components: ${view.components()}}"
        }

        /**
         * Casts the render result to NativeAdapterView to list the components the adapter could
         * fill. Both success paths pass the Either.Success returned by NativeRenderAction.
         */
        private fun showSuccessLogMessage(ad: NativeAd, view: NativeView, successResult: Either.Success<*, *>): String {
            return "Show success. { na_id:  ${ad.uuid}, view_components: ${view.components()}, adapter_components: ${(successResult.value as NativeAdapterView).availableComponents} }"
        }

        private fun reShowSuccessLogMessage(ad: NativeAd, view: NativeView, successResult: Either.Success<*, *>): String {
            return "Re-show success. { na_id: ${ad.uuid}, view_components: ${view.components()}, adapter_components: ${(successResult.value as NativeAdapterView).availableComponents} }"
        }
    }
}
