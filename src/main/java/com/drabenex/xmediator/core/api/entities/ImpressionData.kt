/*
 * Describes one shown ad's revenue and network details, built from a waterfall load result plus
 * the caller's placement id and ad space. from returns null unless the load result is a success.
 */
package com.drabenex.xmediator.core.api.entities

class ImpressionData(
    val ecpm: Float,
    val revenue: Float,
    val mediation: String,
    val adNetwork: String,
    val networkName: String,
    val subNetworkName: String?,
    val creativeId: String?,
    val adSpace: String?,
    val placementId: String,
    val waterfallResult: LoadResult,
    val id: String
) {

    /**
     * mediation is printed after adNetwork and id after subNetworkName, so field order differs
     * from the constructor.
     */
    override fun toString(): String {
        return "ImpressionData(" +
                "ecpm=$ecpm, " +
                "revenue=$revenue, " +
                "adNetwork=$adNetwork, " +
                "mediation=$mediation, " +
                "networkName=$networkName, " +
                "subNetworkName=$subNetworkName, " +
                "id=$id, " +
                "creativeId=$creativeId, " +
                "placementId=$placementId, " +
                "adSpace=$adSpace, " +
                "waterfallResult=$waterfallResult" +
                " )"
    }

    companion object {
        fun from(
            id: String,
            loadResult: LoadResult,
            placementId: String,
            adSpace: String?,
        ) = loadResult.successResultOrNull()?.let {
            // eCPM is a price per thousand impressions, so dividing by 1000 gives this single
            // impression's revenue: an ecpm of 2.5 yields 0.0025.
            ImpressionData(
                ecpm = it.ecpm,
                revenue = it.ecpm / 1000,
                networkName = it.networkName,
                subNetworkName = it.subNetworkName,
                mediation = it.mediation,
                adNetwork = it.adNetwork,
                creativeId = it.creativeId,
                placementId = placementId,
                waterfallResult = loadResult,
                id = id,
                adSpace = adSpace,
            )
        }
    }
}
