/*
 * Log category for notifier messages, tagged NOTIFIER.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.notifier: Category get() = Category("NOTIFIER")
