/*
 * Log category for context-provider messages.
 */
package com.weldedor.android.xmediator.core.domain.context

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.contextProvider: Category get() = Category("CONTEXT-PROVIDER")
