/*
 * AndroidConsentReader calls this inside its scope whenever a consent key changes.
 */
package com.drabenex.xmediator.consent

import android.content.SharedPreferences

/**
 * Told when the stored consent values were read or changed.
 */
interface ConsentListener {
    fun onConsentStateUpdate(sharedPreferences: SharedPreferences)
}
