/*
 * Getters read the stored consent keys on each call, and one change listener, registered at
 * construction, passes each change to the listeners collection through scope, so listeners run in
 * launched coroutines. getGdprStatus reads through the all map rather than getInt, which would
 * throw ClassCastException on a value stored as text; "1" gives 1 and "yes" gives -1.
 */
package com.drabenex.xmediator.consent.infrastructure

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.drabenex.xmediator.consent.ConsentListener
import com.drabenex.xmediator.consent.domain.ConsentReader
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads the IAB values that a consent-management platform stores in the app's default shared
 * preferences, and tells the listeners on scope whenever one of them changes.
 */
internal class AndroidConsentReader(application: Application, private val scope: CoroutineScope) : ConsentReader {

    @Suppress("DEPRECATION")
    val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)

    /**
     * Copy-on-write, so a listener can be added or removed while a launched coroutine iterates.
     */
    val listeners: MutableCollection<ConsentListener> = CopyOnWriteArrayList()

    // Shared preferences hold their change listeners weakly, so this one is kept in a field.
    private val changeListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        if (key in KEYS) scope.launch { listeners.forEach { it.onConsentStateUpdate(preferences) } }
    }

    /**
     * Runs after the property initializers above it, so changeListener is already set; moving this
     * block above that property would register a field not yet set.
     */
    init {
        sharedPreferences.registerOnSharedPreferenceChangeListener(changeListener)
    }

    override fun getTcString(): String? = sharedPreferences.getString(TC_STRING, null)

    override fun getAcString(): String? = sharedPreferences.getString(AC_STRING, null)

    /**
     * Platforms store 1 or 0, some of them as text; anything else reads as -1 (unknown).
     */
    override fun getGdprStatus(): Int = when (val value = sharedPreferences.all[GDPR_APPLIES]) {
        is Int -> value
        is String -> value.toIntOrNull() ?: -1
        else -> -1
    }

    override fun getUsPrivacyString(): String? = sharedPreferences.getString(US_PRIVACY_STRING, null)

    private companion object {
        const val TC_STRING = "IABTCF_TCString"
        const val AC_STRING = "IABTCF_AddtlConsent"
        const val GDPR_APPLIES = "IABTCF_gdprApplies"
        const val US_PRIVACY_STRING = "IABUSPrivacy_String"
        // A change to any other preference, or a null key, launches nothing.
        val KEYS = setOf(TC_STRING, AC_STRING, GDPR_APPLIES, US_PRIVACY_STRING)
    }
}
