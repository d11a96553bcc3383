/*
 * Holds one key with an optional value, which is passed to trackers as an external property.
 */
package com.drabenex.xmediator.healthcheck.domain

data class ExternalProperty(val key: String, val value: String?)
