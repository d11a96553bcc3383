/*
 * Maps a partner initialization entry, as parsed by Gson from the keys named in its annotations,
 * into the domain Partner. Missing optional values get defaults on the way.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.google.gson.annotations.SerializedName

internal data class PartnerInitDTO(

    @SerializedName("id")
    val id: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("classname")
    val classname: String,

    @SerializedName("params")
    val params: Map<String, Any>,

    @SerializedName("bid_config")
    val bidConfig: Map<String, List<SlotDto>>?,

    @SerializedName("init_timeout")
    val initTimeout: Long?,

    @SerializedName("early_init")
    val earlyInit: Boolean,

    @SerializedName("mode")
    val mode: String
) {

    /**
     * Bid config keeps its keys and converts each slot list through toSlot; a null config stays
     * null. A missing init timeout becomes 5000, and the mode string goes through
     * PartnerMode.parse.
     */
    fun toPartner() =
        Partner(
            id = id,
            name = name,
            classname = classname,
            params = params,
            bidConfig = bidConfig?.map { it.key to it.value.map { slot -> slot.toSlot() } }?.toMap(),
            initTimeout = initTimeout ?: 5000,
            earlyInit = earlyInit,
            mode = PartnerMode.parse(mode)
        )
}
