/*
 * Both directions construct a fresh instance with no arguments, so no values are carried between
 * the entity and its Unity form.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InAppPurchaseSummary

/**
 * [InAppPurchaseSummary] for Unity; it carries what the entity carries.
 */
class InAppPurchaseSummaryDto {

    internal fun toInAppPurchaseSummary() = InAppPurchaseSummary()

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun from(inAppPurchaseSummary: InAppPurchaseSummary) = InAppPurchaseSummaryDto()
    }
}
