/*
 * Plain holder types with no logic. They carry either a MAX ad that won its bid, or one post-bid
 * instance's settings, from where they are built to the adapters that use them.
 */
package com.drabenex.xmediator.mediation.applovin.max

import com.drabenex.xmediator.mediation.applovin.max.bidder.MaxBiddableBanner
import com.drabenex.xmediator.mediation.applovin.max.bidder.MaxBiddableInterstitial
import com.drabenex.xmediator.mediation.applovin.max.bidder.MaxBiddableRewarded

/**
 * A won bid's ad, which the waterfall instance's params carry as cached_ad.
 */
class InterstitialParams(val interstitial: MaxBiddableInterstitial)

class RewardedParams(val rewarded: MaxBiddableRewarded)

internal class BannerParams(val ad: MaxBiddableBanner)

/**
 * A post-bid instance: the MAX ad unit, the app's ad space, the APS slot and whether MAX refreshes
 * the banner itself.
 */
internal data class PostbidParams(val adUnitId: String, val adSpace: String?, val slotId: String?, val autorefresh: Boolean)
