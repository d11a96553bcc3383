/*
 * Picks between the mediation activity and the default one, based on a toggle read on every call.
 */
package com.weldedor.android.xmediator.core.context

import android.app.Activity
import androidx.annotation.VisibleForTesting
import com.drabenex.xmediator.core.utils.XMediatorToggles

class ToggleableActivityProvider(
    private val mediationActivityProvider: MediationActivityProvider,
    private var defaultActivityProvider: DefaultActivityProvider?
) : ActivityProvider {

    private val isToggleOn
        get() = XMediatorToggles.useMediationActivity

    override fun provide(): Activity? =
        if (isToggleOn) {
            // With the toggle on, this falls back to the default provider until a
            // MediationActivity exists. Either branch needs defaultActivityProvider to be
            // non-null.
            mediationActivityProvider.provide() ?: defaultActivityProvider!!.provide()
        } else {
            defaultActivityProvider!!.provide()
        }

    @VisibleForTesting
    internal fun removeDefaultActivity() {
        defaultActivityProvider = null
    }
}
