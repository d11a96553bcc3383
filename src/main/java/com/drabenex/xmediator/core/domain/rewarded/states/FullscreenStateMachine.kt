/*
 * Models a full-screen ad's life as states, each of which answers an action with the next state,
 * or with null when the action has no transition from there. A normal run goes from Idle by Load
 * to Loading, by Fill to Loaded, by Show to Showing, and by Dismissed to Used. A NoFill or
 * RequestFailed sends Loading back to Idle so that another load can start. FullscreenStateMachine
 * starts in IdleState and attaches the caller's callbacks to chosen refused actions.
 */
package com.drabenex.xmediator.core.domain.rewarded.states

import com.drabenex.xmediator.core.domain.StateMachine

/**
 * What can happen to a full-screen ad, from the caller (Load, Show, Destroy) or from its load and
 * show (the rest).
 */
internal enum class FullscreenAction { Load, Fill, NoFill, RequestFailed, Destroy, Show, FailedToShow, Dismissed }

/**
 * Not loaded yet, or its last load found no ad: it may load.
 */
internal object IdleState : StateMachine.BaseState<FullscreenAction> {
    override fun transition(action: FullscreenAction) = when (action) {
        FullscreenAction.Load -> LoadingState
        FullscreenAction.Destroy -> UsedState
        else -> null
    }
}

/**
 * Waits for the load's outcome; a second Load or a Show gets no transition here.
 */
internal object LoadingState : StateMachine.BaseState<FullscreenAction> {
    override fun transition(action: FullscreenAction) = when (action) {
        FullscreenAction.Fill -> LoadedState
        FullscreenAction.NoFill, FullscreenAction.RequestFailed -> IdleState
        FullscreenAction.Destroy -> UsedState
        else -> null
    }
}

/**
 * A Load on an ad that is already loaded gets no transition, and no callback is registered for it
 * below.
 */
internal object LoadedState : StateMachine.BaseState<FullscreenAction> {
    override fun transition(action: FullscreenAction) = when (action) {
        FullscreenAction.Show -> ShowingState
        FullscreenAction.Destroy -> UsedState
        else -> null
    }
}

internal object ShowingState : StateMachine.BaseState<FullscreenAction> {
    override fun transition(action: FullscreenAction) = when (action) {
        FullscreenAction.FailedToShow, FullscreenAction.Dismissed, FullscreenAction.Destroy -> UsedState
        else -> null
    }
}

/**
 * Shown, failed to show or destroyed: the ad loads and shows no more.
 */
internal object UsedState : StateMachine.BaseState<FullscreenAction> {
    override fun transition(action: FullscreenAction) = when (action) {
        // Destroy is still accepted here, so destroying twice is not refused.
        FullscreenAction.Destroy -> UsedState
        else -> null
    }
}

/**
 * A full-screen ad's states, with the callbacks for the calls they refuse: a load once the ad was
 * used, a show once it was used, before any load, and while it loads.
 */
internal class FullscreenStateMachine(
    loadAlreadyUsed: () -> Unit,
    showAlreadyUsed: () -> Unit,
    showNotRequested: () -> Unit,
    showLoading: () -> Unit,
) {
    val stateMachine = StateMachine<FullscreenAction>(IdleState).apply {
        addInvalidTransitionCallback(ShowingState, FullscreenAction.Load, loadAlreadyUsed)
        addInvalidTransitionCallback(UsedState, FullscreenAction.Load, loadAlreadyUsed)
        addInvalidTransitionCallback(ShowingState, FullscreenAction.Show, showAlreadyUsed)
        addInvalidTransitionCallback(UsedState, FullscreenAction.Show, showAlreadyUsed)
        // IdleState is also where a no-fill or failed load ends, so a Show after one of those also
        // triggers showNotRequested.
        addInvalidTransitionCallback(IdleState, FullscreenAction.Show, showNotRequested)
        addInvalidTransitionCallback(LoadingState, FullscreenAction.Show, showLoading)
    }

    val state: StateMachine.BaseState<FullscreenAction>
        get() = stateMachine.state
}
