/*
 * Defines the API-REQUEST log category as an extension on Category's companion.
 */
package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.apiRequest: Category get() = Category("API-REQUEST")
