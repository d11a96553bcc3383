/*
 * Prepares the AppLovin SDK instance for this context before MAX starts, and logs the config it
 * was given.
 */
package com.drabenex.xmediator.mediation.applovin.internal

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.MaxConfig

internal object AdapterConfig {
    private const val MEDIATION_PROVIDER = "max"

    /**
     * Sets the SDK up for MAX mediation before it starts.
     */
    fun configure(context: Context, config: MaxConfig) {
        XMediatorLogger.debug(Category.maxCategory) { "configure $config" }
        // The mediation provider name is the only setting applied here.
        AppLovinSdk.getInstance(context).setMediationProvider(MEDIATION_PROVIDER)
    }
}
