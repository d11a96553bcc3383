@file:JvmName("BannerAdsKt")

package com.weldedor.android.xmediator.api

import com.drabenex.xmediator.core.utils.logging.Category

/**
 * Log category for the banner API, visible only inside this module.
 */
internal val Category.Companion.bannerAds: Category get() = Category("SI-BANNER")
