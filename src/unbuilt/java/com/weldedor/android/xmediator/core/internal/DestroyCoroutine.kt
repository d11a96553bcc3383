/*
 * Invoking an instance calls destroy on the destroyable held by the given holder.
 */
package com.weldedor.android.xmediator.core.internal

import kotlinx.coroutines.CoroutineScope

internal class DestroyCoroutine(private val target: DestroyableHolder) {
    suspend operator fun invoke(scope: CoroutineScope) {
        target.destroyable.destroy()
    }
}
