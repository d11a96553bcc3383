/*
 * Category.buffer is the BUFFER log category, built anew on each read.
 */
package com.drabenex.xmediator.core.domain.buffer.utils

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.buffer: Category get() = Category("BUFFER")
