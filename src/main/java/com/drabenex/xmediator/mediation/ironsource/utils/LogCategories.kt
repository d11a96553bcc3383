package com.drabenex.xmediator.mediation.ironsource.utils

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.ironSource: Category get() = Category("NW-IRONSOURCE")

/**
 * The same category, for the callers that ask for it as a function of Category's companion.
 */
@JvmName("ironSourceOf")
fun getIronSource(category: Category.Companion): Category = category.ironSource
