/*
 * Creates a DebuggingSuiteRepositoryDefault from the shared network repository in DIComponent, as
 * a new instance on each call.
 */
package com.drabenex.xmediator.core.di

import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.DebuggingSuiteRepositoryDefault

internal object DebuggingSuiteRepositoryFactory {
    operator fun invoke(): DebuggingSuiteRepositoryDefault = DebuggingSuiteRepositoryDefault(
        networkRepository = DIComponent.networkRepository
    )
}
