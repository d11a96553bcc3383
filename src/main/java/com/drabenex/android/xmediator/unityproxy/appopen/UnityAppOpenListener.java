package com.drabenex.android.xmediator.unityproxy.appopen;

import com.drabenex.android.xmediator.unityproxy.fullscreen.UnityFullscreenListener;

/**
 * Implemented on the Unity side: what happens to an app-open ad.
 */
public interface UnityAppOpenListener extends UnityFullscreenListener {}
