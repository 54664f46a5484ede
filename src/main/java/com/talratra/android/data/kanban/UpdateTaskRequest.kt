/*
 * Holds a partial task update in which every field is optional and nullable, with four properties
 * mapped to snake_case JSON keys.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter set, Moshi serializes this class through UpdateTaskRequestJsonAdapter.
 */
@JsonClass(generateAdapter = true)
data class UpdateTaskRequest(
    val title: String? = null,
    val pinned: Boolean? = null,
    val priority: String? = null,
    val tags: List<String>? = null,
    @Json(name = "assistant_id") val assistantId: String? = null,
    @Json(name = "computer_id") val computerId: String? = null,
    @Json(name = "computer_mode") val computerMode: String? = null,
    @Json(name = "sandbox_type") val sandboxType: String? = null,
    val instruction: String? = null,
    val summary: String? = null
)
