package com.drabenex.xmediator.core.api.entities

import java.util.Date

/**
 * What the app tells of its user, sent with requests to the back end.
 */
data class UserProperties(
    val userId: String? = null,
    val installDate: Date? = null,
    val purchaseSummary: InAppPurchaseSummary? = null,
    val customProperties: CustomProperties = CustomProperties(),
)
