/*
 * Builds ironSource start-up settings from an untyped mediation map plus the application context.
 * It fails with an invalid-configuration error when the app key is absent or blank, and every
 * other entry falls back to a default.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal class IronSourceInitParams(
    val applicationContext: Context,
    val appKey: String,
    val verbose: Boolean,
    val mediationName: String,
    val enableIrsDebugLogs: Boolean
) {
    companion object {
        fun createFrom(
            applicationContext: Context,
            params: Map<String, Any?>?
        ): Either<AdapterLoadError, IronSourceInitParams> {
            params?.apply {
                // Values may be of any type, so toString turns a value such as a Boolean true into
                // "true" before it is checked or parsed.
                val key = params["app_key"]?.toString()
                val name = params["mediation_name"]?.toString() ?: "XMediator"
                val isVerbose = params["verbose"]?.toString()?.toBoolean() ?: false
                val enableIrsDebugLogs = params["adapter_irs_debug_logs"]?.toString()?.toBoolean() ?: false

                // A null map skips this block and reaches the error below, as does a null, empty
                // or whitespace-only key.
                if (!key.isNullOrBlank()) {
                    return success(
                        IronSourceInitParams(
                            applicationContext,
                            key,
                            isVerbose,
                            name,
                            enableIrsDebugLogs
                        )
                    )
                }
            }
            return error(AdapterLoadError.InvalidConfiguration)
        }
    }
}
