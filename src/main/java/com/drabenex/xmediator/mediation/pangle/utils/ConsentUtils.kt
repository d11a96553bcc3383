/*
 * Pushes a Consent's three flags into Pangle's PAGConfig, either on the global config through
 * updateConsent or on a PAGConfig.Builder through the top-level extensions, turning each Boolean
 * into the SDK's integer code. A null user-consent or do-not-sell flag is skipped and leaves the
 * SDK's current value, while a null child-directed flag is still sent, as -1.
 */
package com.drabenex.xmediator.mediation.pangle.utils

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.drabenex.xmediator.mediation.pangle.entities.Consent

internal object ConsentUtils {
    /**
     * The user consent that the last updateConsent call gave; a null value keeps the one before,
     * as it leaves the SDK's setting.
     */
    internal var hasUserConsentFromResolver: Boolean? = null
        private set

    private fun updateDoNotSell(doNotSell: Boolean?) {
        doNotSell?.let { PAGConfig.setDoNotSell(it.toPangleCCPA()) }
    }

    private fun updateHasUserConsent(hasUserConsent: Boolean?) {
        hasUserConsent?.let { PAGConfig.setGDPRConsent(it.toPangleGDPR()) }
    }

    private fun updateIsChildDirected(isChildDirected: Boolean?) {
        // Unlike the other two updaters this has no null guard, so a null flag sets the SDK to
        // unknown instead of keeping the value it had.
        PAGConfig.setChildDirected(isChildDirected.toPangleChildDirected())
    }

    internal fun updateConsent(consent: Consent) {
        consent.hasUserConsent?.let { hasUserConsentFromResolver = it }
        updateHasUserConsent(consent.hasUserConsent)
        updateDoNotSell(consent.doNotSell)
        updateIsChildDirected(consent.isChildDirected)
    }

    // 1: child directed, 0: not child directed, -1: unknown
    internal fun Boolean?.toPangleChildDirected() =
        this?.let {
            if (it) 1 else 0
        } ?: -1

    internal fun Boolean.toPangleGDPR() = if (this) 1 else 0

    internal fun Boolean.toPangleCCPA() = if (this) 1 else 0
}

/**
 * A null flag is sent as -1 here too, matching updateIsChildDirected rather than the two skipping
 * setters below.
 */
fun PAGConfig.Builder.setChildDirectedInternal(isChildDirected: Boolean?) {
    setChildDirected(ConsentUtils.run { isChildDirected.toPangleChildDirected() })
}

fun PAGConfig.Builder.setHasUserConsentInternal(hasUserConsent: Boolean?) {
    hasUserConsent ?: return
    setGDPRConsent(ConsentUtils.run { hasUserConsent.toPangleGDPR() })
}

fun PAGConfig.Builder.setDoNotSellInternal(doNotSell: Boolean?) {
    doNotSell ?: return
    setDoNotSell(ConsentUtils.run { doNotSell.toPangleCCPA() })
}
