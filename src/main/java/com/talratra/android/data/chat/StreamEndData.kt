package com.talratra.android.data.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Stream end event data
 */
@JsonClass(generateAdapter = true)
data class StreamEndData(
    @Json(name = "context_id")
    val contextId: String? = null,

    @Json(name = "request_id")
    val requestId: String? = null,

    val timestamp: String? = null,

    @Json(name = "duration_ms")
    val durationMs: Long? = null,

    /**
     * Stream status
     */
    val status: String? = null,

    /**
     * Error message
     */
    val error: String? = null,

    /**
     * Token usage statistics
     */
    val usage: UsageInfo? = null,

    /**
     * Additional metadata
     */
    val metadata: Map<String, Any>? = null
)
