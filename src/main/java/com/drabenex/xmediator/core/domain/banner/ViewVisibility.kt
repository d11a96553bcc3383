package com.drabenex.xmediator.core.domain.banner

/**
 * Whether a banner's view is on screen: attached to a window and shown, with all its ancestors.
 */
enum class ViewVisibility { Shown, Hidden }
