/*
 * Holds three nullable consent flags: user consent, do-not-sell and reset.
 */
package com.drabenex.xmediator.mediation.google_ads

class ConsentConfiguration(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val reset: Boolean?
)
