/*
 * Forwards debug, error, info and warning messages to XMediatorLogger under the prebidMobileSdk
 * category, with the tag prefixed to each message.
 */
package org.prebid.mobile

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

class XMediatorLoggerWrapper {

    /**
     * Joins tag and message with a colon, e.g. tag "Ads" and message "loaded" give "Ads: loaded".
     */
    private fun formatLog(tag: String, message: String) = "$tag: $message"

    /**
     * The text is passed as a lambda, so formatLog runs only when the logger invokes it.
     */
    fun debug(tag: String, message: String) =
        XMediatorLogger.debug(Category.prebidMobileSdk) { formatLog(tag, message) }

    fun error(tag: String, message: String) =
        XMediatorLogger.error(Category.prebidMobileSdk) { formatLog(tag, message) }

    fun info(tag: String, message: String) =
        XMediatorLogger.info(Category.prebidMobileSdk) { formatLog(tag, message) }

    fun warning(tag: String, message: String) =
        XMediatorLogger.warning(Category.prebidMobileSdk) { formatLog(tag, message) }
}
