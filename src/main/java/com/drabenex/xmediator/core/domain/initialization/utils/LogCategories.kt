/*
 * Category.init is the INIT log category, built anew on each read.
 */
package com.drabenex.xmediator.core.domain.initialization.utils

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.init: Category get() = Category("INIT")
