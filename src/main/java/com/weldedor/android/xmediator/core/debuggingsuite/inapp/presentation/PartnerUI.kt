/*
 * Holds a partner's display name and whether it is selected; empty() gives an unselected
 * placeholder named "None".
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation

internal data class PartnerUI(
    val name: String,
    val isSelected: Boolean = false
) {
    companion object {
        fun empty() = PartnerUI(
            name = "None",
            isSelected = false
        )
    }
}
