package com.drabenex.xmediator.core.utils

import java.util.UUID

/**
 * The first group of the UUID's text, enough to tell apart the ads and reports of a session in the
 * logs.
 */
fun UUID.short(): String = toString().substringBefore('-')
