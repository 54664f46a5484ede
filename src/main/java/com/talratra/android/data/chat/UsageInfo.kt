package com.talratra.android.data.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 使用统计信息
 */
@JsonClass(generateAdapter = true)
data class UsageInfo(
    @Json(name = "prompt_tokens") val promptTokens: Int? = null,
    @Json(name = "completion_tokens") val completionTokens: Int? = null,
    @Json(name = "total_tokens") val totalTokens: Int? = null
)
