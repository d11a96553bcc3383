/*
 * Hosts banner content in a visibility-tracking container that holds an inner frame, sized from
 * the banner's dp dimensions and centered horizontally, and inflate swaps each embeddable's view
 * into that frame. After destroy both layouts are emptied and dropped, so inflate does nothing and
 * view is null.
 */
package com.drabenex.xmediator.core.domain.banner

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.utils.XMediatorToggles
import kotlin.math.roundToInt

internal class EmbeddableInflaterDefault(
    private val context: Context,
    private val bannerSize: Banner.Size
) : EmbeddableInflater {

    override var view: ViewVisibilityFrameLayout? = ViewVisibilityFrameLayout(context)
    private var bannerFrameLayout: ViewGroup? = FrameLayout(context)

    /**
     * Rounds dp times screen density to pixels, e.g. 320 dp at density 2.75 gives 880 px.
     */
    private fun Int.dpToPx() =
        (this * context.resources.displayMetrics.density).roundToInt()

    init {
        view?.also {
            // When the toggle is on, the container's children cannot take focus.
            if (XMediatorToggles.isBannerBlockDescendantsFocusabilityEnabled) {
                it.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
            it.addView(
                bannerFrameLayout as View,
                FrameLayout.LayoutParams(
                    bannerSize.width.dpToPx(), bannerSize.height.dpToPx()
                ).apply { gravity = Gravity.CENTER_HORIZONTAL }
            )
        }

    }

    override fun destroy() {
        bannerFrameLayout?.removeAllViews()
        view?.removeAllViews()
        bannerFrameLayout = null
        view = null
    }

    override fun inflate(embeddable: Embeddable) {
        bannerFrameLayout?.also {
            // Clearing first leaves only the latest embeddable in the frame.
            it.removeAllViews()
            it.addView(embeddable.view)
        }
    }
}
