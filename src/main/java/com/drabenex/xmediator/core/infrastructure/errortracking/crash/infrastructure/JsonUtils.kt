/*
 * Converts error reports to and from JSONObject for storage on the device, using the field names
 * below as keys. toErrorReport reads what toJSONObject writes.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure

import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing, zero or negative epoch-millisecond value yields null.
 */
fun JSONObject.retrieveDate(): Date? {
    // A stored 0 or -5 gives null, and 1000 gives a Date one second after the epoch.
    val dateMs = optLong(JsonFieldDate, 0)
    return if (dateMs > 0) Date(dateMs) else null
}

/**
 * getString throws JSONException when id or type is missing. Absent text fields come back as ""
 * and an absent thread count as 0, not null.
 */
fun JSONObject.toErrorReport(
    defaultTimeInSeconds: Long,
) = ErrorReport(
    id = getString(JsonFieldId),
    type = getString(JsonFieldType),
    date = retrieveDate(),
    timestamp = optLong(JsonFieldTimestamp, defaultTimeInSeconds),
    component = optString(JsonFieldComponent),
    message = optString(JsonFieldMessage),
    threadCount = optInt(JsonFieldThreadCount),
    stacktrace = optString(JsonFieldStacktrace),
    toggles = optJSONArray(JsonFieldToggles).toStringSet()
)

/**
 * putOpt leaves out null fields. Date is never written, so reloaded reports always have a null
 * date.
 */
fun ErrorReport.toJSONObject() = JSONObject().apply {
    // Id and type are always written, because toErrorReport needs both of them to rebuild a
    // report.
    put(JsonFieldId, id)
    // When this field is absent, toErrorReport reads defaultTimeInSeconds instead.
    put(JsonFieldTimestamp, timestamp)
    put(JsonFieldType, type)
    putOpt(JsonFieldThreadCount, threadCount)
    putOpt(JsonFieldComponent, component)
    putOpt(JsonFieldMessage, message)
    putOpt(JsonFieldStacktrace, stacktrace)
    // Toggles go out as a JSON array, and toStringSet turns them back into a set on reading.
    putOpt(JsonFieldToggles, toggles?.let { JSONArray(it) })
}

/**
 * A missing array gives null, and duplicate entries collapse.
 */
private fun JSONArray?.toStringSet(): Set<String>? =
    this?.let { jsonArray ->
        (0 until jsonArray.length()).map { jsonArray.optString(it) }.toSet()
    }

/**
 * These keys are the stored format. Renaming one leaves reports already on the device without that
 * field when they are read.
 */
private const val JsonFieldId = "id"
private const val JsonFieldTimestamp = "timestamp_seconds"
private const val JsonFieldDate = "date"
private const val JsonFieldType = "type"
private const val JsonFieldThreadCount = "threads_count"
private const val JsonFieldComponent = "component"
private const val JsonFieldMessage = "message"
private const val JsonFieldStacktrace = "stacktrace"
private const val JsonFieldToggles = "toggles"
