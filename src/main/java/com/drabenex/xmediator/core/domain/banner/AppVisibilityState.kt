/*
 * Turns the process lifecycle into a flow of AppVisibility. Collection registers a
 * LifecycleEventObserver on the main thread and removes it when collection stops, and repeated
 * values are dropped, so each change is emitted once.
 */
package com.drabenex.xmediator.core.domain.banner

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

/**
 * Whether the app is in the foreground (started), in the background (only created), or neither
 * yet (its process lifecycle not started, or over).
 */
enum class AppVisibility { Foreground, Background, Unknown }

/**
 * The app's visibility, from its process lifecycle: the current one on collection, then each
 * change.
 */
class AppVisibilityState(private val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle) {
    /**
     * androidx requires lifecycle observers to be added on the main thread. The lifecycle registry
     * sends a new observer events up to the current state, so the first value is the current
     * visibility.
     */
    val appVisibilityFlow: Flow<AppVisibility> = callbackFlow {
        // Each event sends the lifecycle's state rather than the event itself. ON_START and
        // ON_RESUME both map to Foreground, and distinctUntilChanged emits only the first of them.
        val observer = LifecycleEventObserver { _, _ -> trySend(lifecycle.currentState.toAppVisibility()) }
        lifecycle.addObserver(observer)
        // Cancelling the collector removes the observer.
        awaitClose { lifecycle.removeObserver(observer) }
    }.flowOn(Dispatchers.Main.immediate).distinctUntilChanged()

    /**
     * INITIALIZED and DESTROYED both fall to Unknown.
     */
    private fun Lifecycle.State.toAppVisibility() = when (this) {
        Lifecycle.State.STARTED, Lifecycle.State.RESUMED -> AppVisibility.Foreground
        Lifecycle.State.CREATED -> AppVisibility.Background
        else -> AppVisibility.Unknown
    }
}
