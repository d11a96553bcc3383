/*
 * Adds the waterfall log category, which each read builds anew.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.waterfall: Category get() = Category("WATERFALL")
