package com.drabenex.xmediator.mediation.applovin.max.bidder

import com.applovin.mediation.MaxAd
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.applovin.max.MaxRewarded
import com.drabenex.xmediator.mediation.applovin.max.toBidSuccess

class MaxBiddableRewarded(val maxRewarded: MaxRewarded) : MaxBiddableAd {

    /**
     * Suspends until the MaxRewarded load reports back, then resumes with the converted bid or the
     * load error.
     */
    override suspend fun bids(): Either<AdapterLoadError, MaxBidSuccess> {
        return wrapCallback {
            maxRewarded.loadAd(object : MaxRewarded.Listener {
                override fun onLoadSuccess(ad: MaxAd) {
                    ad.toBidSuccess().apply {
                        when (this) {
                            is Either.Error -> error<AdapterLoadError, Unit>(error)
                            is Either.Success -> {
                                // Stored before resuming, so loadInfo read after bids()
                                // returns sees this bid.
                                bidSuccess = value
                                success<AdapterLoadError, Unit>(Unit)
                            }
                        }
                        // Resumes with the result of toBidSuccess, so a conversion error reaches
                        // the caller as an error.
                        it.resume(this)
                    }
                }

                override fun onLoadError(error: AdapterLoadError) {
                    it.resume(error(error))
                }
            })
        }
    }

    /**
     * Stays null until a load succeeds and converts into a bid.
     */
    private var bidSuccess: MaxBidSuccess? = null

    /**
     * Before any successful bid, this returns a default AdapterLoadInfo.
     */
    val loadInfo: AdapterLoadInfo get() {
        return bidSuccess?.let {
            AdapterLoadInfo(
                creativeId = it.creativeId,
                networkName = it.networkName,
            )
        } ?: AdapterLoadInfo()
    }
}
