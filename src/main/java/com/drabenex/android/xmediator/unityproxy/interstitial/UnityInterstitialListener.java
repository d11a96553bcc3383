package com.drabenex.android.xmediator.unityproxy.interstitial;

import com.drabenex.android.xmediator.unityproxy.fullscreen.UnityFullscreenListener;

/**
 * Implemented on the Unity side: what happens to an interstitial.
 */
public interface UnityInterstitialListener extends UnityFullscreenListener {}
