/*
 * Gives the Facebook adapter its log category and turns an SDK AdError into a failed-request load
 * error that keeps its code and message.
 */
package com.drabenex.xmediator.mediation.facebook.utils

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.facebook.ads.AdError

val Category.Companion.facebook: Category get() = Category("NW-FACEBOOK")

internal fun AdError.toAdapterLoadError() = AdapterLoadError.RequestFailed(errorCode, errorMessage)
