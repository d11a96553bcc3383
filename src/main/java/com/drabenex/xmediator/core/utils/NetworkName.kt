package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult

/**
 * The name of the network whose instance loaded the ad, or null when none did.
 */
internal fun getNetworkName(loadResult: InternalLoadResult): String? = loadResult.successResultOrNull()?.information?.name
