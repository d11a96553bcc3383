/*
 * Contracts for the debugging suite: a store of the session's identity, which may be null before
 * the first save, and a gesture trigger that calls back between start and stop.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.domain

import com.drabenex.xmediator.core.domain.initialization.entities.Partner

/**
 * What the debugging suite shows of the running session.
 */
internal interface DebuggingSuiteRepository {
    val appKey: String?
    val sessionId: String?

    fun save(appKey: String, sessionId: String, partners: List<Partner>)
}

/**
 * Calls `onGesture` when the user makes the gesture that opens the debugging suite.
 */
internal interface GestureDetector {
    fun start(onGesture: () -> Unit)

    fun stop()
}
