/*
 * Two log categories for MAX, network and post-bid; each access builds a new Category.
 */
package com.drabenex.xmediator.mediation.applovin.internal

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.maxCategory: Category get() = Category("NW-MAX")

val Category.Companion.maxPostbid: Category get() = Category("NW-MAX-POSTBID")
