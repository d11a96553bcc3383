/*
 * Callbacks keyed by placement id carry a banner's load result with its extras map, its impression
 * data and its clicks. An implementer tells its banners apart only by the id passed first.
 */
package com.weldedor.android.xmediator.unityproxy.banner;

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto;
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto;
import java.util.Map;

/**
 * Implemented on the Unity side: what happens to the banners made by placement id, as the facade's
 * banner listener tells it, with DTOs (the load result's extras travel beside it).
 */
public interface UnityBannerAdsListener {
    void onLoaded(String placementId, LoadResultDto loadResult, Map<String, Object> extras);

    void onImpression(String placementId, ImpressionDataDto impressionData);

    void onClicked(String placementId);
}
