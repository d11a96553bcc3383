/*
 * Keeps a banner drawn above the game's views while tolerating other banners.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import android.view.View
import android.view.ViewGroup
import com.drabenex.xmediator.core.domain.banner.ViewVisibilityFrameLayout

/**
 * Raises the view above its siblings, so a banner added over the game's view stays in front of
 * views added after it. A view with only banners above it is left alone: bringing it to the front
 * asks for a new layout, which would call this again, and two banners would take turns forever.
 */
fun View.ensureIsOnTop() {
    // A view not attached to a ViewGroup has nowhere to move.
    val parent = parent as? ViewGroup ?: return
    // Only siblings after this index draw above it. With children [game, banner, overlay] and this
    // view at 1, index 2 is not a banner, so it moves to the front; [game, banner, banner2] is
    // left alone.
    if ((parent.indexOfChild(this) + 1 until parent.childCount).any { parent.getChildAt(it) !is ViewVisibilityFrameLayout }) bringToFront()
}

/**
 * Keeps [view] on top of the views beside it each time the window's views are laid out.
 */
internal class BannerOnTopHierarchyLayoutChangeListener(private val view: View) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // view may differ from v, the view whose layout changed, so this can watch a parent on
        // behalf of its banner.
        view.ensureIsOnTop()
    }
}
