package com.talratra.android.data.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Stream start event data
 */
@JsonClass(generateAdapter = true)
data class StreamStartData(
    @Json(name = "context_id")
    val contextId: String? = null,

    @Json(name = "request_id")
    val requestId: String? = null,

    val timestamp: String? = null,

    @Json(name = "chat_id")
    val chatId: String? = null,

    @Json(name = "trace_id")
    val traceId: String? = null,

    val assistant: AssistantInfo? = null,

    /**
     * Additional metadata
     */
    val metadata: Map<String, Any>? = null
)
