/*
 * Builds the enriched consent from three sources on every call: ConsentInformationRepository, the
 * IAB keys in the app's default shared preferences, and the economic area that Initialize writes
 * to the SDK's data store after each init response. Nothing is cached here, so a CMP that writes
 * its strings later in the session is picked up by the next get.
 */
package com.drabenex.xmediator.core.domain.consent

import android.content.Context
import android.preference.PreferenceManager
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drabenex.xmediator.core.di.getXMediatorDataStore
import kotlinx.coroutines.flow.first

/**
 * Where the economic area of the last init response is kept, in the SDK's data store.
 */
internal val economicAreaKey = stringPreferencesKey("economic_area")

/**
 * The app's consent, with the IAB strings a consent management platform stores in the app's
 * default shared preferences (TCF v2 and US privacy) and the economic area of the last init
 * response.
 */
internal class LocalCMPEnrichedConsentRepository(
    private val context: Context,
    private val consentInformationRepository: ConsentInformationRepository,
) : CMPEnrichedConsentRepository {

    // android.preference.PreferenceManager is deprecated, which is why the warning is suppressed
    // here.
    @Suppress("DEPRECATION")
    override suspend fun get(): CMPEnrichedConsent {
        // The default shared preferences file is where the IAB keys read below are looked up.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key gives null for that field. data.first() takes the data store's current
        // snapshot once, so the economic area is null when the last init response had none, since
        // Initialize removes the key then.
        return CMPEnrichedConsent(
            consentInformation = consentInformationRepository.get(),
            consentString = preferences.getString("IABTCF_TCString", null),
            usPrivacyString = preferences.getString("IABUSPrivacy_String", null),
            economicArea = context.getXMediatorDataStore().data.first()[economicAreaKey]?.let { EconomicArea(it) },
        )
    }
}
