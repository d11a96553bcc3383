/*
 * Holds a log level threshold, an allowed category set and optional identifying strings, and
 * answers case-insensitive category checks.
 */
package com.drabenex.xmediator.core.domain.papertrail

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level

class LogConfig(internal val level: Level, private val categories: Set<Category>, internal val userId: String = "", internal val appKey: String = "", internal val country: String = "") {

    /**
     * Compares values ignoring case, so an entry "Ads" allows "ADS"; an empty set allows nothing.
     */
    internal fun allows(category: Category) = categories.any { it.value.compareTo(category.value, ignoreCase = true) == 0 }

    /**
     * True only if the set holds a category whose value is ANY in some letter case.
     */
    internal val allowsAnyCategory get() =  allows(Category("ANY"))
}
