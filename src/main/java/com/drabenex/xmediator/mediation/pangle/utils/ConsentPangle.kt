package com.drabenex.xmediator.mediation.pangle.utils

/**
 * The networks' name for ConsentUtils, which applies the consent values to the SDK and keeps the
 * user consent for the SDK's start configuration.
 */
internal typealias ConsentPangle = ConsentUtils
