@file:JvmName("AutoLoadingFullscreenKt")

package com.weldedor.android.xmediator

import com.drabenex.xmediator.core.utils.logging.Category

/**
 * Log category for autoloading-ad messages. The getter builds a new Category on each access.
 */
val Category.Companion.autoloadingAd: Category get() = Category("SI-AUTOLOADING-AD")
