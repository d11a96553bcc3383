package org.prebid.mobile

import com.drabenex.xmediator.core.utils.logging.Category

/**
 * The Prebid Mobile SDK's own log lines, which it writes through XMediatorLoggerWrapper.
 */
val Category.Companion.prebidMobileSdk: Category get() = Category("PREBID-MOBILE-SDK")
