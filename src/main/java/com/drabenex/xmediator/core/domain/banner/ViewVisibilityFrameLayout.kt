/*
 * Publishes whether this layout is on screen as a StateFlow. Each attach, detach, visibility
 * change and listener assignment recomputes Shown or Hidden from the attached flag and isShown,
 * then pushes that into mutableStateFlow, which drops repeats of its current value.
 */
package com.drabenex.xmediator.core.domain.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ViewVisibilityFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * This is built before attached is initialised, so the first value is Hidden.
     */
    private val mutableStateFlow = MutableStateFlow(viewVisibility)

    private fun emitVisibility() {
        mutableStateFlow.tryEmit(viewVisibility)
    }

    /**
     * The value is Shown only when the view is attached to a window and isShown reports this view
     * and every ancestor as visible.
     */
    private val viewVisibility: ViewVisibility
        get() = if (attached && isShown) ViewVisibility.Shown else ViewVisibility.Hidden

    private var attached: Boolean = false

    val viewVisibilityStateFlow: StateFlow<ViewVisibility> = mutableStateFlow.asStateFlow()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        emitVisibility()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        emitVisibility()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        emitVisibility()
    }

    override fun setOnHierarchyChangeListener(listener: ViewGroup.OnHierarchyChangeListener?) {
        super.setOnHierarchyChangeListener(listener)
        emitVisibility()
    }
}
