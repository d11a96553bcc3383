package com.drabenex.xmediator.core.api

import com.drabenex.xmediator.core.domain.banner.AppState
import com.drabenex.xmediator.core.domain.banner.AppVisibility
import com.drabenex.xmediator.core.domain.banner.RefreshTimer
import com.drabenex.xmediator.core.domain.banner.ViewVisibilityState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/**
 * Factory for [RefreshTimer].
 *
 * @param appVisibilityState An instance of [AppVisibility] that contains the state if the app is in foreground or background.
 */
internal class DefaultRefreshTimerFactory(
    private val appVisibilityState: AppVisibility = AppVisibility()
) : RefreshTimerFactory {

    /**
     * Creates a new instance of a [RefreshTimer].
     *
     * The timer gets a flow that is true only while the app is [AppState.Foreground]
     * and the view is [ViewVisibilityState.Shown].
     */
    override fun create(
        coroutineContext: CoroutineContext,
        taskName: String,
        uuid: String,
        viewVisibilityStateFlow: StateFlow<ViewVisibilityState>
    ): RefreshTimer {
        // combine recomputes whenever either flow emits, and emits nothing until both have emitted
        // once. Example: Foreground with Shown gives true, and Background with Shown gives false.
        val isRefreshingFlow: Flow<Boolean> =
            combine(
                appVisibilityState.appStateFlow,
                viewVisibilityStateFlow
            ) { appState, viewVisibilityState ->
                appState == AppState.Foreground && viewVisibilityState == ViewVisibilityState.Shown
            }

        // The timer only gets the gating flow, not the two source states.
        return RefreshTimer(coroutineContext, taskName, uuid, isRefreshingFlow)
    }
}
