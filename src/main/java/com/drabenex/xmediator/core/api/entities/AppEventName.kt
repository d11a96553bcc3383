package com.drabenex.xmediator.core.api.entities

/**
 * The name of a standard app event.
 */
class AppEventName(val value: String)
