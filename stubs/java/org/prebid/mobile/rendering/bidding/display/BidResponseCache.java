package org.prebid.mobile.rendering.bidding.display;

import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Prebid Mobile SDK (see org.prebid.mobile.PrebidMobile): the bid responses kept
 * for the ads that are shown later, by id.
 */
public class BidResponseCache {
    private static final BidResponseCache instance = new BidResponseCache();
    private final Map<String, BidResponse> responses = new HashMap<>();

    public static BidResponseCache getInstance() {
        return instance;
    }

    public void putBidResponse(String id, BidResponse bidResponse) {
        responses.put(id, bidResponse);
    }
}
