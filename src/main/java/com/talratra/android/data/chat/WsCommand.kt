/*
 * Holds one command for the chat socket as a Moshi-serialized value, where only type is required
 * and every other field defaults to null.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WsCommand(
    val type: String,
    val locale: String? = null,
    val since: Long? = null,
    val before: String? = null,
    val limit: Int? = null,
    val messages: List<Map<String, Any?>>? = null,
    @Json(name = "assistant_id") val assistantId: String? = null,
    val model: String? = null,
    val metadata: Map<String, Any?>? = null,
)
