package com.drabenex.xmediator.mediation.applovin.utils

import com.drabenex.xmediator.core.utils.logging.Category

/**
 * MAX's own mediation waterfall behind each load.
 */
val Category.Companion.maxWaterfall: Category get() = Category("NW-MAX-WATERFALL")
