/*
 * Saves logging toggles to a private SharedPreferences file. save sorts a mixed set of prefixed
 * names into separate level and category sets, and clear wipes the file. Both write asynchronously
 * through apply.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesLoggerRepository(context: Context) : LoggerRepository {

    companion object {
        private const val TOGGLES_PATH = "com.drabenex.xmediator.unity.logging"
        private const val LEVELS_KEY = "levels"
        private const val CATEGORIES_KEY = "categories"
        private const val REMOTE_CONFIG_LEVELS_PREFIX = "remote_level_"
        private const val REMOTE_CONFIG_CATEGORIES_PREFIX = "remote_category_"
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(TOGGLES_PATH, Context.MODE_PRIVATE)

    override fun clear() {
        sharedPreferences.edit().clear().apply()
    }

    /**
     * Both keys are overwritten on each call. For example, {remote_level_debug,
     * remote_category_ads, other} stores levels {debug} and categories {ads} and drops other,
     * while an empty set stores two empty sets.
     */
    override fun save(toggles: Set<String>) {
        sharedPreferences.edit()
            .putStringSet(LEVELS_KEY, toggles.filterAndRemovePrefix(REMOTE_CONFIG_LEVELS_PREFIX))
            .putStringSet(CATEGORIES_KEY, toggles.filterAndRemovePrefix(REMOTE_CONFIG_CATEGORIES_PREFIX))
            .apply()
    }

    private fun Set<String>.filterAndRemovePrefix(prefix: String): Set<String> {
        return this.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
    }
}
