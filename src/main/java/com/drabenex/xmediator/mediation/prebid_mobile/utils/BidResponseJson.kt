/*
 * Wraps ad markup in a minimal OpenRTB bid response that Prebid Mobile can read.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.utils

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * An OpenRTB bid response with one bid that carries the ad markup and its size, as Prebid
 * Mobile's BidResponse reads it.
 */
class BidResponseJson(private val adm: String, private val width: Int, private val height: Int) {
    val json: String
        get() {
            // Every read of json builds a new string with fresh random ids. For example, adm
            // "<div/>" at 320x50 gives one seatbid holding one bid with impid "1", price 0, adm
            // "<div/>", w 320 and h 50.
            val bid = JSONObject().put("id", UUID.randomUUID().toString()).put("impid", "1").put("price", 0)
                .put("adm", adm).put("w", width).put("h", height)
            val seatBid = JSONObject().put("bid", JSONArray().put(bid))
            return JSONObject().put("id", UUID.randomUUID().toString()).put("seatbid", JSONArray().put(seatBid)).toString()
        }
}
