/*
 * Defines the InMobi log category and maps a failed request's status to a load error named after
 * its status code, with no numeric code.
 */
package com.drabenex.xmediator.mediation.inmobi.utils

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.inmobi.ads.InMobiAdRequestStatus

val Category.Companion.inMobi: Category get() = Category("NW-INMOBI")

internal fun InMobiAdRequestStatus.toAdapterLoadError() = AdapterLoadError.RequestFailed(errorMessage = statusCode.name)
