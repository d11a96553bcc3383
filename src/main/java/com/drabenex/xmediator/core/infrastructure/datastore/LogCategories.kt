/*
 * Log categories, as Category companion extensions, for remote config and the waterfall cache.
 */
package com.drabenex.xmediator.core.infrastructure.datastore

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.remoteConfig: Category get() = Category("REMOTE-CONFIG")

val Category.Companion.WaterfallCache: Category get() = Category("WATERFALL-CACHE")
