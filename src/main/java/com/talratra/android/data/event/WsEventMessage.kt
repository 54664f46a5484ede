/*
 * Holds one event message's type, timestamp and optional data, each with a default.
 */
package com.talratra.android.data.event

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WsEventMessage(
    val type: String = "",
    val timestamp: Long = 0,
    val data: Map<String, Any?>? = null,
)
