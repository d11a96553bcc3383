/*
 * Turns a string map of Chartboost init settings into typed parameters or an InvalidConfiguration
 * error. createFrom succeeds only when app_id and app_signature are both present and non-blank; a
 * null map or a missing or blank id falls through to a logged failure.
 */
package com.drabenex.xmediator.mediation.chartboost

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.chartboost.utils.chartboost

data class ChartboostInitParams(
    val appId: String,
    val appSignature: String,
    val verbose: Boolean
) {
    companion object {
        fun createFrom(params: Map<String, String>?): Either<AdapterLoadError, ChartboostInitParams> {
            if (params != null) {
                val appId: String? = params["app_id"]
                val appSignature: String? = params["app_signature"]
                // An absent verbose value means false, and so does any value other than a
                // case-insensitive "true".
                val verbose: Boolean = params["verbose"]?.toBoolean() ?: false

                if (!appId.isNullOrBlank() && !appSignature.isNullOrBlank()) {
                    return ChartboostInitParams(appId, appSignature, verbose).success()
                }
            }
            XMediatorLogger.error(Category.chartboost) { "onFailedToCreateInitParams: with params -> $params" }
            return AdapterLoadError.InvalidConfiguration.error()
        }
    }
}
