/*
 * Drives one fullscreen ad through loading, showing and teardown, and reports each step to the
 * public listeners and to an AdNotifier. load() runs ResolveShowableAd on a main-dispatcher
 * coroutine. onResult then routes the outcome to onFill, onNoFill or onRequestFailed. show() hands
 * off to the stored ShowableAd, whose adapter callbacks come back through the two inner listener
 * classes. Every lifecycle step first goes through transition(), so the state machine decides
 * whether it runs. stateMachine, showableAd, adNotifier and the scope are shared by all these
 * paths, and tearDownAdapter ends them together.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.StateMachine
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.states.FullscreenAction
import com.drabenex.xmediator.core.domain.rewarded.states.FullscreenStateMachine
import com.drabenex.xmediator.core.domain.rewarded.states.LoadedState
import com.drabenex.xmediator.core.domain.rewarded.states.LoadingState
import com.drabenex.xmediator.core.domain.tracking.AdNotifier
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.domain.waterfall.entities.result.toPublic
import com.drabenex.xmediator.core.infrastructure.errortracking.common.toSingleLineString
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.getNetworkName
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Level
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class Fullscreen(
    internal val uuid: String,
    private val placementId: String,
    internal val adType: AdType,
    private val dispatchers: CoroutineDispatchers,
    private val adTypeLogger: AdTypeLogger,
    private val adNotifierProvider: AdNotifierProvider,
    private val resolveShowableAd: ResolveShowableAd,
) {
    /**
     * Set only inside the Fill transition, and reset to null by tearDownAdapter, so every later
     * use goes through a null-safe call.
     */
    internal var showableAd: ShowableAd? = null
    /**
     * These four lambdas send load-after-use and the three show errors to the listeners; when they
     * fire is decided inside FullscreenStateMachine.
     */
    internal val stateMachine = FullscreenStateMachine(
        this::notifyLoadErrorAlreadyUsed,
        { notifyShowError(ShowError.AlreadyUsed) },
        { notifyShowError(ShowError.NotRequested) },
        { notifyShowError(ShowError.Loading) },
    )
    /**
     * A SupervisorJob keeps one failed child from cancelling the scope, and the main dispatcher
     * keeps listener callbacks on the main thread; tearDownAdapter cancels this scope.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatchers.main)

    /**
     * Stays null until a fill finds a notifier for the loaded waterfall, so tracking calls made
     * before then do nothing.
     */
    private var adNotifier: AdNotifier? = null

    private fun log(level: Level = Level.INFO, message: () -> String) =
        adTypeLogger.log(level, message)

    /**
     * These listeners are plain settable fields; while a listener is null, its events are dropped.
     */
    internal var loadListener: LoadListener? = null
    internal var showListener: ShowListener? = null
    internal var rewardListener: RewardListener? = null

    // Applies the action to the state machine and runs the block only if the transition is valid.
    private inline fun transition(action: FullscreenAction, onTransition: () -> Unit) {
        val machine = stateMachine.stateMachine
        // A null result marks the action as not allowed from the current state.
        val newState = machine.state.transition(action)
        if (newState != null) {
            // The new state is stored before the block runs, so a transition nested in the block,
            // such as show's FailedToShow, starts from the state this action just produced.
            machine.state = newState
            onTransition()
        } else {
            machine.onInvalidTransition(machine.state, action)
        }
    }

    private fun logShowError(showError: ShowError, loadResult: InternalLoadResult?) {
        // A network name exists only when the load result holds a success, so the prefix stays
        // empty for failed or missing results.
        val networkName = loadResult?.successResultOrNull()?.information?.name
        // For example, lifecycleId 7 with network "N" gives "(lid:7) Network: N "; with no network
        // the prefix is "".
        val networkNameMessage = if (loadResult != null && networkName != null) {
            "(lid:${loadResult.lifecycleId}) Network: $networkName "
        } else {
            ""
        }

        log(Level.WARN) {
            when (showError) {
                is ShowError.ShowFailed -> buildString {
                    if (networkNameMessage.isNotBlank()) append(networkNameMessage) // Print only if it is not blank.
                    append("${adType.longName} show failed.")
                    showError.adapterCode?.let { adapterCode ->
                        append(" Adapter code $adapterCode.")
                    }
                    showError.errorName?.let { errorName ->
                        append(" Adapter error name $errorName.")
                    }
                }
                is ShowError.NotRequested -> "Cannot perform show. ${adType.longName} not requested."
                is ShowError.Loading -> "Cannot perform show. ${adType.longName} is loading."
                // When networkNameMessage is empty, this message ends up with two spaces in a row.
                ShowError.AlreadyUsed -> "Cannot perform show. $networkNameMessage ${adType.longName} already used."
                ShowError.NoLongerAvailable -> "Cannot show failed. $networkNameMessage ${adType.longName} no longer available."
            }
        }
    }

    init {
        log { "${adType.longName} created for waterfall: $placementId" }
    }

    fun load(customProperties: CustomProperties = CustomProperties()) {
        log { "Called ${adType.longName}#load()" }

        // If the state machine rejects Load, no coroutine starts and resolveShowableAd is not
        // called.
        transition(FullscreenAction.Load) {
            coroutineScope.launch {
                // The toggle decides whether an exception thrown while loading is caught and
                // logged here, or left to the scope.
                if (XMediatorToggles.isUnexpectedFailToLoadLogEnabled) {
                    loadSafe(customProperties)
                } else {
                    resolveShowableAd(customProperties, loadListener).onResult()
                }
            }
        }
    }

    /**
     * Catches any Throwable from the resolve or from the result handlers, logs the current state
     * class with a one-line stack trace, and may move the machine out of loading.
     */
    private suspend fun loadSafe(customProperties: CustomProperties) {
        try {
            resolveShowableAd(customProperties, loadListener).onResult()
        } catch (e: Throwable) {
            log(Level.ERROR) {
                val state = stateMachine.state::class.java.simpleName
                val errorMessage = e.message
                val errorStack = e.stackTrace.toSingleLineString()
                "Unexpected fail to load: state = $state, Error message = $errorMessage, Error stackTrace: $errorStack "
            }
            // Recovery applies only while the machine is still in LoadingState, so an exception
            // thrown after Fill has moved the state on does not also report a failed load.
            if (XMediatorToggles.isRecoveryUnexpectedFailEnabled && stateMachine.state == LoadingState) {
                //Recover from unexpected loading
                onRequestFailed(HttpError.Unexpected("Unexpected fail to load"))
            }
        }
    }

    private fun notifyLoadErrorAlreadyUsed() {
        log(Level.ERROR) { "Cannot perform load. ${adType.longName} already used." }
        loadListener?.onFailedToLoad(LoadError.AlreadyUsed, null)
    }

    private fun notifyShowError(showError: ShowError, loadResult: InternalLoadResult? = null) {
        logShowError(showError, loadResult)
        showListener?.onFailedToShow(showError)
    }

    /**
     * The notifier records the impression even if ImpressionData.from returns null; in that case
     * the public onImpression callback is skipped.
     */
    private fun notifyImpression(result: InternalLoadResult) {
        adNotifier?.notifyImpression()
        ImpressionData.from(uuid, result.toPublic(), placementId, null)?.let { impressionData ->
            showListener?.onImpression(impressionData)
        }
    }

    /**
     * Maps the waterfall outcome to the three handlers: a success fills, NoFill keeps its load
     * result, and RequestError keeps its HTTP error.
     */
    private fun Either<WaterfallFailure, ShowableAd>.onResult() {
        when (this) {
            is Either.Success -> onFill(value)
            is Either.Error -> when (val waterfallFailure = error) {
                is WaterfallFailure.NoFill -> onNoFill(waterfallFailure.loadResult)
                is WaterfallFailure.RequestError -> onRequestFailed(waterfallFailure.httpError)
            }
        }
    }

    private fun onFill(showableAd: ShowableAd) {
        // The log line comes before the transition, so a fill is logged even when the state
        // machine rejects it.
        log { "${adType.longName} (lid:${showableAd.loadResult.lifecycleId}) Loaded - Network: ${getNetworkName(showableAd.loadResult)}" }

        transition(FullscreenAction.Fill) {
            // The provider lookup may return null, and then no load, show, click or close tracking
            // happens for this ad.
            adNotifier = adNotifierProvider[showableAd.waterfallLoaded]?.apply { onLoad() }

            // The ad is stored before onLoaded runs, so a show() called from inside the callback
            // can find it.
            this.showableAd = showableAd
            loadListener?.onLoaded(showableAd.loadResult.toPublic())
            this.showableAd?.showListener = FullscreenAdapterShowListener(showableAd.waterfallLoaded)
            // Only rewarded ads get a reward listener attached to the adapter.
            if (adType == AdType.REWARDED) {
                this.showableAd?.rewardListener = FullscreenAdapterRewardListener()
            }
        }
    }

    private fun onNoFill(loadResult: InternalLoadResult) {
        log { "${adType.longName} (lid:${loadResult.lifecycleId}) No Fill" }

        transition(FullscreenAction.NoFill) {
            loadListener?.onFailedToLoad(LoadError.NoFill, loadResult.toPublic())
        }
    }

    private fun onRequestFailed(httpError: HttpError) {
        log { "${adType.longName} Request Failed - Http error: ${httpError.message}" }

        transition(FullscreenAction.RequestFailed) {
            loadListener?.onFailedToLoad(LoadError.RequestFailed(httpError), null)
        }
    }

    fun destroy() {
        log { "Called ${adType.longName}#destroy()" }

        // The adapter is torn down only when the Destroy transition is allowed.
        transition(FullscreenAction.Destroy) { tearDownAdapter() }
    }

    internal val currentState: StateMachine.BaseState<FullscreenAction>
        get() = stateMachine.state

    /**
     * Reads the state alone and does not ask the adapter whether it can still show.
     */
    internal fun isReady(): Boolean = currentState is LoadedState

    fun show(activity: Activity) {
        log { "Called ${adType.longName}#show()" }

        transition(FullscreenAction.Show) {
            // onShow is recorded before the readiness check, so it is counted even when the ad
            // turns out to be unavailable.
            adNotifier?.onShow()
            if (showableAd?.isReady() == true) {
                showableAd?.show(activity)
            } else {
                // The second transition starts from the state that Show just produced, sends
                // NoLongerAvailable to the notifier and the listener, and releases the adapter.
                transition(FullscreenAction.FailedToShow) {
                    adNotifier?.notifyImpressionError(ShowError.NoLongerAvailable)
                    showListener?.onFailedToShow(ShowError.NoLongerAvailable)
                    tearDownAdapter()
                }
            }
        }
    }

    /**
     * Holds the loaded waterfall, which gives the lifecycle id used in logs and the network name
     * that the impression toggle is checked against.
     */
    private inner class FullscreenAdapterShowListener(private val waterfallLoaded: WaterfallLoaded) : AdapterShowListener {
        override fun onShowed() {
            log { "(lid:${waterfallLoaded.loadResult.lifecycleId}) Received showListener#onShowed" }
            showListener?.onShowed()
            // onShowed and onNetworkImpression test the same toggle with opposite results, so for
            // a given network only one of the two reports the impression.
            if (!XMediatorToggles.trackNetworkSdkFullscreenImpressionEnabled(getNetworkName(waterfallLoaded.loadResult))) {
                notifyImpression(waterfallLoaded.loadResult)
            }
        }

        override fun onNetworkImpression() {
            log { "(lid:${waterfallLoaded.loadResult.lifecycleId}) Received showListener#onNetworkImpression" }
            if (XMediatorToggles.trackNetworkSdkFullscreenImpressionEnabled(getNetworkName(waterfallLoaded.loadResult))) {
                notifyImpression(waterfallLoaded.loadResult)
            }
        }

        override fun onDismissed() {
            log { "(lid:${waterfallLoaded.loadResult.lifecycleId}) Received showListener#onDismissed" }
            // Close tracking, the public onDismissed and any cleanup run only when the Dismissed
            // transition is allowed.
            transition(FullscreenAction.Dismissed) {
                adNotifier?.notifyClose()
                showListener?.onDismissed()
                // Interstitials destroy the adapter and the scope; other types keep both and only
                // detach the listeners.
                if (adType == AdType.INTERSTITIAL) {
                    tearDownAdapter()
                } else {
                    // Other ad types keep the adapter and only release its listeners.
                    showableAd?.clearLoadListener()
                    showableAd?.clearShowListener()
                }
            }
        }

        override fun onFailedToShow(adapterShowError: AdapterShowError) {
            transition(FullscreenAction.FailedToShow) {
                // AdapterShowError has a single case here, which is copied field by field into the
                // public ShowFailed.
                val showError = when (adapterShowError) {
                    is AdapterShowError.ShowFailed -> ShowError.ShowFailed(
                        adapterShowError.adapterCode,
                        adapterShowError.errorName
                    )
                }
                adNotifier?.notifyImpressionError(showError)
                // Logging happens inside notifyShowError, using the lifecycle id and network of
                // this waterfall.
                notifyShowError(showError, waterfallLoaded.loadResult)
                tearDownAdapter()
            }
        }

        /**
         * Clicks skip the state machine, so they are forwarded in whatever state the ad is in.
         */
        override fun onClicked() {
            log { "(lid:${waterfallLoaded.loadResult.lifecycleId}) Received showListener#onClicked" }

            adNotifier?.notifyClick()
            showListener?.onClicked()
        }
    }

    /**
     * Set up only for REWARDED ads in onFill; each reward is sent to the notifier first and then
     * to the public listener.
     */
    private inner class FullscreenAdapterRewardListener : com.drabenex.xmediator.core.domain.rewarded.RewardListener {
        override fun onEarnReward() {
            log { "Received rewardListener#onEarnReward" }

            adNotifier?.notifyEarnedReward()
            rewardListener?.onEarnedReward()
        }
    }

    private fun tearDownAdapter() {
        // Cancelling first stops any load still running. The scope is never recreated, so a later
        // launch on it does not run its body.
        coroutineScope.cancel()
        showableAd?.destroy()
        // After this, calls through showableAd do nothing until another fill stores a new ad.
        showableAd = null
    }
}
