/*
 * Its methods are called from the callback executor, not from the core's own callback thread, one
 * event at a time with the default executor.
 */
package com.drabenex.android.xmediator.unityproxy.fullscreen;

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto;
import com.drabenex.android.xmediator.unityproxy.dto.LoadErrorDto;
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto;
import com.drabenex.android.xmediator.unityproxy.dto.PrebidResultDto;
import com.drabenex.android.xmediator.unityproxy.dto.ShowErrorDto;
import java.util.Map;

/**
 * What happens to a full-screen ad (interstitial, rewarded, app-open), as the core's listeners tell
 * it, with DTOs (the load result's extras travel beside it). The Unity side implements it through
 * the listener of each ad type.
 */
public interface UnityFullscreenListener {
    /**
     * The array has one entry per core prebid result, in the same order.
     */
    void onPrebiddingFinished(PrebidResultDto[] results);

    void onLoaded(LoadResultDto loadResult, Map<String, Object> extras);

    /**
     * loadResult is null when the core's failure carried no load result.
     */
    void onFailedToLoad(LoadErrorDto loadError, LoadResultDto loadResult);

    void onShowed();

    void onImpression(ImpressionDataDto impressionData);

    void onClicked();

    void onFailedToShow(ShowErrorDto showError);

    void onDismissed();
}
