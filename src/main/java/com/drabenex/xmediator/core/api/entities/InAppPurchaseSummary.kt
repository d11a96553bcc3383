package com.drabenex.xmediator.core.api.entities

/**
 * The app's summary of what the user bought in it, part of the user properties.
 */
class InAppPurchaseSummary
