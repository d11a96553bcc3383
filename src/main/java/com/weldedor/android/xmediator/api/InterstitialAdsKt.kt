package com.weldedor.android.xmediator.api

import com.drabenex.xmediator.core.utils.logging.Category

/**
 * Builds a new Category on each access; the tag groups all interstitial facade log lines.
 */
internal val Category.Companion.interstitialAds: Category
    get() = Category("SI-INTERSTITIAL")
