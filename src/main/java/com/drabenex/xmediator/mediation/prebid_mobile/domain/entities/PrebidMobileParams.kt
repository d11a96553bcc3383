/*
 * Builds a Prebid ad unit configuration and a BidResponse from an adm that is fetched from the
 * load params, and hands the result to a callback as an Either. createFrom asks loadParams.bidAdm
 * for the adm. On success it builds the configuration with getAdUnitConfiguration and wraps the
 * adm and size into a BidResponse with getPrebidConfig. On error it forwards the error unchanged.
 * The constructor is private, so instances come only from createFrom.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.prebid_mobile.utils.BidResponseJson
import org.prebid.mobile.api.data.AdFormat
import org.prebid.mobile.configuration.AdUnitConfiguration
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

internal class PrebidMobileParams private constructor(
    val adUnitConfiguration: AdUnitConfiguration,
    val bidResponse: BidResponse
) {
    companion object {
        /**
         * Rewarded is always set from the flag. The banner format is added only when isBanner is
         * true; otherwise no format is added here.
         */
        internal fun getAdUnitConfiguration(isBanner: Boolean, isRewarded: Boolean): AdUnitConfiguration {
            return AdUnitConfiguration().apply {
                rewarded = isRewarded
                if (isBanner) {
                    addAdFormat(AdFormat.BANNER)
                }
            }
        }

        /**
         * The same configuration object is returned and also passed to BidResponse, so both halves
         * of the pair share one instance.
         */
        internal fun getPrebidConfig(
            adm: String,
            width: Int,
            height: Int,
            adUnitConfiguration: AdUnitConfiguration
        ): Pair<AdUnitConfiguration, BidResponse> {
            return Pair(
                adUnitConfiguration,
                BidResponse(BidResponseJson(adm, width, height).json, adUnitConfiguration)
            )
        }

        /**
         * Width and height default to 640 by 360. isBanner only decides whether the banner format
         * is added, and rewarded comes from loadParams.
         */
        fun createFrom(
            loadParams: PrebidMobileLoadParams,
            width: Int = 640,
            height: Int = 360,
            isBanner: Boolean = false,
            callback: (Either<AdapterLoadError, PrebidMobileParams>) -> Unit
        ) {
            // callback is invoked only from inside getAdm's callback, so when the result arrives
            // depends on getAdm.
            loadParams.bidAdm.getAdm {
                when (it) {
                    is Either.Success -> {
                        callback(
                            getPrebidConfig(
                                it.value,
                                width,
                                height,
                                getAdUnitConfiguration(isBanner, loadParams.isRewarded)
                            ).let {
                                success(
                                    PrebidMobileParams(
                                        it.first,
                                        it.second
                                    )
                                )
                            }
                        )
                    }

                    is Either.Error -> callback(error(it.error))
                }
            }
        }
    }
}
