/*
 * Assembles the JSON body of a waterfall request from the domain WaterfallRequest. The from
 * function copies the plain values and turns each nested domain object into its DTO with the
 * request and notification mappers. It keeps only the client bids that got a response. Each BidDTO
 * carries the partner's price and the local params merged with the extras the partner returned.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.prebid.entities.PartnerBid
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.google.gson.annotations.SerializedName

/**
 * A waterfall request: the placement and its ad type (and banner size), the session, app, device,
 * user and consent, the stats, the bids the device's bidders made and the values the back end's
 * bidders need.
 */
internal data class WaterfallRequestDTO(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("app") val app: AppInfoDto,
    @SerializedName("sdk") val sdk: SdkInfoDto,
    @SerializedName("test") val test: Boolean,
    @SerializedName("verbose") val verbose: Boolean,
    @SerializedName("type") val type: String,
    @SerializedName("placement_id") val placementId: String,
    @SerializedName("banner_size") val bannerSize: PlacementSizeDTO?,
    @SerializedName("custom_properties") val customProperties: Map<String, Any>,
    @SerializedName("bids") val bids: List<BidDTO>,
    @SerializedName("server_bidders") val serverBidders: Map<String, Map<String, Any>>,
    @SerializedName("stats") val stats: Map<String, Any>,
    @SerializedName("device") val device: DeviceDTO,
    @SerializedName("networks") val networks: List<String>,
    @SerializedName("user_properties") val userProperties: Map<String, Any>,
    @SerializedName("app_status") val appStatus: AppStatusDTO,
    @SerializedName("consent") val consentInformation: ConsentInformationDto,
) {
    companion object {
        /**
         * The request type goes out as its value string, and the server bidders' params pass
         * through unchanged.
         */
        fun from(request: WaterfallRequest) = with(request) {
            // A request with no banner size sends null. Otherwise the size is resolved through
            // BannerSize, and its width and height are sent.
            WaterfallRequestDTO(
                sessionId = sessionId,
                app = appDetails.toAppInfoDto(),
                sdk = appDetails.toSdkInfoDto(),
                test = test,
                verbose = verbose,
                type = type.value,
                placementId = placementId,
                bannerSize = bannerSize?.let { BannerSize.from(it) }?.let { PlacementSizeDTO(it.width, it.height) },
                customProperties = CustomEventPropertiesDto.from(customProperties),
                bids = bidResults.clientBids.mapNotNull { BidDTO.from(it) },
                serverBidders = bidResults.serverParams,
                stats = stats,
                device = DeviceDTO.from(device),
                networks = networks,
                userProperties = UserPropertiesDto.from(userProperties),
                appStatus = AppStatusDTO.from(appStatus),
                consentInformation = ConsentInformationDto.from(consent),
            )
        }
    }
}

/**
 * A bid made on the device: the partner that made it and its price; params holds the key under
 * which the device keeps what the winning instance needs, for the back end to hand back with it.
 */
internal data class BidDTO(
    @SerializedName("network") val network: String,
    @SerializedName("partner_id") val partnerId: String,
    @SerializedName("bid_type") val bidType: String,
    @SerializedName("price") val price: Double,
    @SerializedName("params") val params: Map<String, Any>,
) {
    companion object {
        /**
         * A bid whose partner gave no response yields null, which the request's mapNotNull drops.
         * In params the returned extras win over local params on a shared key: local {"k": "a"}
         * plus extras {"k": "b", "x": null} gives {"k": "b"}.
         */
        fun from(bid: PartnerBid) = bid.response?.let {
            BidDTO(bid.partnerName, it.partnerId, it.bidType, it.price, bid.localParams + it.returnedExtras.filterValuesNotNull())
        }

        /**
         * Drops null values so the merged map fits Map<String, Any>; a map with only null values
         * becomes empty.
         */
        private fun Map<String, Any?>.filterValuesNotNull(): Map<String, Any> =
            mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
    }
}
