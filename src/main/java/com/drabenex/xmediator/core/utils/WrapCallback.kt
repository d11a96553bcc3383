/*
 * Bridges callback-based APIs to suspending code and lets each callback resume the caller at most
 * once.
 */
package com.drabenex.xmediator.core.utils

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Suspends until the callback API that block starts calls resume, and returns the value in the
 * caller's coroutineContext. Network SDKs may call their callbacks more than once; only the first
 * value is taken.
 */
suspend fun <T> wrapCallback(
    coroutineContext: CoroutineContext? = null,
    block: (SafeContinuation<T>) -> Unit,
): T = suspendCoroutine { continuation -> block(SafeContinuation(continuation)) }

/**
 * A second resume of a plain Continuation throws IllegalStateException; compareAndSet lets exactly
 * one call through, even when callbacks race on different threads, and drops the rest.
 */
class SafeContinuation<T>(private val continuation: Continuation<T>) {
    private val resumed = java.util.concurrent.atomic.AtomicBoolean(false)

    fun resume(value: T) {
        if (resumed.compareAndSet(false, true)) {
            continuation.resume(value)
        }
    }
}
