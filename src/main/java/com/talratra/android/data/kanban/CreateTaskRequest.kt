/*
 * Moshi-serializable payload whose snake_case JSON keys map to camelCase properties; only
 * assistantId is required, the other four default to null.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateTaskRequest(
    val title: String? = null,
    @Json(name = "assistant_id") val assistantId: String,
    @Json(name = "board_id") val boardId: String? = null,
    @Json(name = "column_id") val columnId: String? = null,
    @Json(name = "chat_id") val chatId: String? = null,
)
