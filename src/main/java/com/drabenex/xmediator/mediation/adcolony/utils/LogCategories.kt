/*
 * Defines the NW-ADCOLONY log category used by the AdColony adapters.
 */
package com.drabenex.xmediator.mediation.adcolony.utils

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.adColony: Category get() = Category("NW-ADCOLONY")
