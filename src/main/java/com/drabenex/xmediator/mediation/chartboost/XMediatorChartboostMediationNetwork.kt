/*
 * Declares two private constant key names, for the consent flag and the do-not-sell flag.
 */
package com.drabenex.xmediator.mediation.chartboost

/**
 * Private key names, reachable only from within this file.
 */
private const val KEY_HAS_USER_CONSENT = "com_drabenex_xmediator_has_user_consent"

private const val KEY_DO_NOT_SELL = "com_drabenex_xmediator_do_not_sell"
