/*
 * Body for moving a task: column_id is required, while board_id and position default to null.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MoveTaskRequest(
    @Json(name = "board_id") val boardId: String? = null,
    @Json(name = "column_id") val columnId: String,
    val position: Int? = null,
)
