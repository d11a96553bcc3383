/*
 * Serializable user section of a bid request, holding one JSON field, "ext". Callers use the
 * public constructor, which wraps consent, impression depth and keywords into a BidRequestUserExt.
 */
package com.chartboost.heliumsdk.network.model

import com.chartboost.heliumsdk.domain.Keywords
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class BidRequestUser private constructor(
    @SerialName("ext")
    val bidRequestUserExt: BidRequestUserExt
) {
    constructor(
        consent: Boolean?,
        impressionDepth: Int,
        keywords: Keywords
    ) : this(
        bidRequestUserExt = BidRequestUserExt(
            consent = consent,
            impressionDepth = impressionDepth,
            keywords = keywords
        )
    )
}
