@file:JvmName("ConsentUtilsKt")

package com.drabenex.xmediator.mediation.pangle.utils

import com.bytedance.sdk.openadsdk.api.init.PAGConfig

/**
 * Always calls the builder, passing -1 (unknown) for null.
 */
fun PAGConfig.Builder.setChildDirectedInternal(isChildDirected: Boolean?) {
    setChildDirected(ConsentUtils.run { isChildDirected.toPangleChildDirected() })
}

fun PAGConfig.Builder.setHasUserConsentInternal(hasUserConsent: Boolean?) {
    // A null value leaves the builder's GDPR and do-not-sell settings unset.
    hasUserConsent ?: return
    setGDPRConsent(ConsentUtils.run { hasUserConsent.toPangleGDPR() })
}

fun PAGConfig.Builder.setDoNotSellInternal(doNotSell: Boolean?) {
    doNotSell ?: return
    setDoNotSell(ConsentUtils.run { doNotSell.toPangleCCPA() })
}
