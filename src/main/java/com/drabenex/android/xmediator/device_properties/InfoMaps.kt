/*
 * Lookup and JSON helpers for property maps. retrieve finds a value by key.toString() and returns
 * defaultValue only when that key is absent. A value that is present is cast to T without a check.
 */
@file:JvmName("DevicePropertiesKt")

package com.drabenex.android.xmediator.device_properties

import com.drabenex.android.xmediator.device_properties.domain.CustomKey
import com.drabenex.android.xmediator.device_properties.domain.Key
import org.json.JSONObject

fun <T> Map<String, Any>.retrieve(key: CustomKey, defaultValue: T): T =
    if (containsKey(key.toString())) this[key.toString()] as T else defaultValue

fun <T> Map<String, Any>.retrieve(key: Key, defaultValue: T): T =
    if (containsKey(key.toString())) this[key.toString()] as T else defaultValue

/**
 * Values that JSONObject cannot represent directly are converted or wrapped by JSONObject itself.
 */
fun Map<String, Any>.toJsonString() = JSONObject(this).toString()
