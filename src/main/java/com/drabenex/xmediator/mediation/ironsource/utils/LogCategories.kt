/*
 * Defines the ironSource adapters' log category as an extension on Category's companion.
 */
package com.drabenex.xmediator.mediation.ironsource.utils

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.ironSource: Category get() = Category("NW-IRONSOURCE")
