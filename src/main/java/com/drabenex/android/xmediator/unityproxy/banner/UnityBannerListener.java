/*
 * Receives a banner's events already converted to DTOs; it has the full-screen events plus
 * onNetworkImpression, and no reward.
 */
package com.drabenex.android.xmediator.unityproxy.banner;

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto;
import com.drabenex.android.xmediator.unityproxy.dto.InstanceDto;
import com.drabenex.android.xmediator.unityproxy.dto.LoadErrorDto;
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto;
import com.drabenex.android.xmediator.unityproxy.dto.PrebidResultDto;
import com.drabenex.android.xmediator.unityproxy.dto.ShowErrorDto;
import java.util.Map;

/**
 * Implemented on the Unity side: what happens to a banner made by instance id, as the core's banner
 * listener tells it, with DTOs (the load result's extras travel beside it).
 */
public interface UnityBannerListener {
    /**
     * Nullability is unmarked in this Java interface, so Kotlin sees every parameter here as a
     * platform type.
     */
    void onPrebiddingFinished(PrebidResultDto[] results);

    void onLoaded(LoadResultDto loadResult, Map<String, Object> extras);

    void onFailedToLoad(LoadErrorDto loadError, LoadResultDto loadResult);

    void onShowed();

    void onImpression(ImpressionDataDto impressionData);

    /**
     * Only the banner listener has this event; it passes an array of instance DTOs together with
     * an extras map.
     */
    void onNetworkImpression(InstanceDto[] instances, Map<String, Object> extras);

    void onClicked();

    void onFailedToShow(ShowErrorDto showError);

    void onDismissed();
}
