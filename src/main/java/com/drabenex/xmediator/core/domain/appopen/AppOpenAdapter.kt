package com.drabenex.xmediator.core.domain.appopen

import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter

/**
 * A full-screen ad shown when the app comes to the foreground; it loads and shows as an
 * interstitial does.
 */
abstract class AppOpenAdapter : InterstitialAdapter()
