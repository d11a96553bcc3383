/*
 * Log category for the Pangle load callbacks' messages.
 */
package com.drabenex.xmediator.mediation.pangle.utils

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.pangle: Category get() = Category("NW-PANGLE")
