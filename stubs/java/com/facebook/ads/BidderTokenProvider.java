package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Audience Network SDK's bidder token (see AudienceNetworkAds): one random token
 * per process, which the app's mediation hands to its bidding server.
 */
public class BidderTokenProvider {
    private static final String token = UUID.randomUUID().toString();

    public static String getBidderToken(Context context) {
        return token;
    }
}
