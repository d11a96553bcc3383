/*
 * Receives init results as one flat DTO; read isSuccess first, then only that case's fields.
 */
package com.drabenex.android.xmediator.unityproxy.initialize;

import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto;

/**
 * Implemented on the Unity side: the SDK's init result.
 */
public interface UnityInitCallback {
    void onInitCompleted(InitResultDto initResult);
}
