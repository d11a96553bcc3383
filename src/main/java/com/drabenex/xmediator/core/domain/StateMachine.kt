/*
 * Runs a state machine where each state picks its successor for an action: transition stores a
 * non-null successor and then calls onSuccess, while a null result is reported to every
 * invalid-transition callback.
 */
package com.drabenex.xmediator.core.domain

internal typealias PublicInvalidTransition<Action> = (StateMachine.BaseState<Action>, Action) -> Unit
    
internal class StateMachine<Action>(initialState: BaseState<Action>) {
    private val invalidTransitionCallbacks = mutableSetOf<PublicInvalidTransition<Action>>()

    var state: BaseState<Action> = initialState

    fun onInvalidTransition(state: BaseState<Action>, action: Action) {
        invalidTransitionCallbacks.forEach {
            it(state, action)
        }
    }

    fun addInvalidTransitionCallback(state: BaseState<Action>, action: Action, invalidTransitionCallback: () -> Unit) {
        // Wraps the callback so it fires only when both state and action equal the rejected pair.
        invalidTransitionCallbacks.add { currentState, currentAction ->
            if (state == currentState && action == currentAction) invalidTransitionCallback()
        }
    }

    fun transition(action: Action, onSuccess: () -> Unit) {
        val nextState = state.transition(action)
        if (nextState != null) {
            state = nextState
            onSuccess()
        } else onInvalidTransition(state, action)
    }

    interface BaseState<Action> {
        /**
         * Returning null by default makes every action invalid unless a state overrides this.
         */
        fun transition(action: Action): BaseState<Action>? = null
    }
}
