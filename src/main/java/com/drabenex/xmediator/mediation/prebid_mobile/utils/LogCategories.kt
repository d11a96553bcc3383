/*
 * Log category for Prebid Mobile adapter messages.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.utils

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.prebidMobile: Category get() = Category("NW-PREBID-MOBILE")
