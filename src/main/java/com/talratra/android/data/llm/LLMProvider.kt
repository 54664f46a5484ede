package com.talratra.android.data.llm

import com.squareup.moshi.JsonClass

/**
 * 可用 LLM 提供商。
 */
@JsonClass(generateAdapter = true)
data class LLMProvider(
    val label: String = "",
    val value: String = "",
    val type: String = "",
    val builtin: Boolean = false,
    val capabilities: Map<String, Any?>? = null,
)
