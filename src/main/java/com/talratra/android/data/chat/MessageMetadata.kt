/*
 * Holds optional per-message metadata; Moshi maps the JSON keys trace_id and request_id to traceId
 * and requestId, and every field defaults to null.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MessageMetadata(
    val timestamp: Long? = null,
    val sequence: Int? = null,
    @Json(name = "trace_id") val traceId: String? = null,
    @Json(name = "request_id") val requestId: String? = null,
)
