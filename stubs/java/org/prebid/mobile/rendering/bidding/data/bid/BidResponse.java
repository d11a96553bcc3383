package org.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONException;
import org.json.JSONObject;
import org.prebid.mobile.configuration.AdUnitConfiguration;

/**
 * Stand-in for the Prebid Mobile SDK (see org.prebid.mobile.PrebidMobile): an OpenRTB bid response,
 * read for its id and its first bid's ad markup. A response that cannot be read has no markup.
 * The ad has no fill when its markup is blank or begins with "unknown".
 */
public class BidResponse {
    private final String id;
    private final String adm;
    private final AdUnitConfiguration configuration;

    public BidResponse(String json, AdUnitConfiguration configuration) {
        this.configuration = configuration;
        String id = null;
        String adm = "";
        try {
            JSONObject response = new JSONObject(json);
            id = response.optString("id", null);
            adm = response.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0).optString("adm", "");
        } catch (JSONException e) {
            // no readable bid: no markup
        }
        this.id = id;
        this.adm = adm;
    }

    public String getId() {
        return id;
    }

    /** Whether a renderer can show the bid (used by the stand-in's renderers). */
    public boolean hasAd() {
        return !adm.trim().isEmpty() && !adm.startsWith("unknown");
    }

    @Override
    public String toString() {
        return "BidResponse{id=" + id + ", " + configuration + "}";
    }
}
