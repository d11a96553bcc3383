/*
 * Holds a placement's width and height as read from JSON.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.google.gson.annotations.SerializedName

internal data class PlacementSizeDTO(

    @SerializedName("width")
    val width: Int,

    @SerializedName("height")
    val height: Int
)
