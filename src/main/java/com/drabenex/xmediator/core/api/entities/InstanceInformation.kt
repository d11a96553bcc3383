package com.drabenex.xmediator.core.api.entities

/**
 * One network instance of a waterfall: its id and name, the class of its network and the eCPM the
 * back end expects from it.
 */
data class InstanceInformation(val id: String, val name: String, val classname: String, val ecpm: Float)
