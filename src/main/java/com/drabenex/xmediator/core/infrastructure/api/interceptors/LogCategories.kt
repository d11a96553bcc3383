/*
 * Adds the pacing log category, which each read builds anew.
 */
package com.drabenex.xmediator.core.infrastructure.api.interceptors

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.pacing: Category get() = Category("PACING")
