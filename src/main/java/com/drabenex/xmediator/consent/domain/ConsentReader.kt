/*
 * AndroidConsentReader implements it over the default shared preferences, reading each value
 * afresh on every call.
 */
package com.drabenex.xmediator.consent.domain

/**
 * Reads the consent values where the consent-management platform stores them.
 */
interface ConsentReader {
    fun getTcString(): String?

    fun getAcString(): String?

    fun getGdprStatus(): Int

    fun getUsPrivacyString(): String?
}
