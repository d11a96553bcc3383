/*
 * Converts user properties between the core UserProperties entity and a flat form whose install
 * date is a Long of epoch milliseconds. toUserProperties builds the entity from the flat values,
 * and the companion's from goes the other way, converting the nested purchase summary and custom
 * properties through their own DTOs.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import androidx.annotation.Keep
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.InAppPurchaseSummary
import com.drabenex.xmediator.core.api.entities.UserProperties
import java.util.Date

@Keep
class UserPropertiesDto(
    val userId: String?,
    val installDate: Long?,
    val inAppPurchaseSummary: InAppPurchaseSummaryDto?,
    val customProperties: CustomPropertiesDto?
) {

    /**
     * When customProperties is null, the constructor is called without that argument, so
     * UserProperties uses its own default instead of receiving null. installDate is read as epoch
     * milliseconds, so 0 becomes Date(0).
     */
    internal fun toUserProperties(): UserProperties =
        customProperties?.let {
            UserProperties(
                userId = userId,
                installDate = installDate?.let { Date(it) },
                purchaseSummary = inAppPurchaseSummary?.toInAppPurchaseSummary(),
                customProperties = it.toCustomProperties()
            )
        } ?: UserProperties(
            userId = userId,
            installDate = installDate?.let { Date(it) },
            purchaseSummary = inAppPurchaseSummary?.toInAppPurchaseSummary()
        )

    companion object {

        // Date.time turns the install date back into milliseconds. The purchase summary is
        // converted only when present, but custom properties are always passed to
        // CustomPropertiesDto.from, even when null.
        fun from(userProperties: UserProperties) =
            UserPropertiesDto(
                userId = userProperties.userId,
                installDate = userProperties.installDate?.time,
                inAppPurchaseSummary = userProperties.purchaseSummary?.let {
                    InAppPurchaseSummaryDto.from(
                        it
                    )
                },
                customProperties = CustomPropertiesDto.from(userProperties.customProperties)
            )

    }

}
