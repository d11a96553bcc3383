/*
 * Receives one NetworkInitResultDto per mediated network; its isSuccess tells whether error is
 * set.
 */
package com.drabenex.android.xmediator.unityproxy.initialize;

import com.drabenex.android.xmediator.unityproxy.dto.MediationResultDto;

/**
 * Implemented on the Unity side: how the start of each mediated network went.
 */
public interface UnityMediationCallback {
    void onMediationCompleted(MediationResultDto mediationResult);
}
