package com.talratra.android.data.kanban

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A board's metadata + its columns. */
@JsonClass(generateAdapter = true)
data class Board(
    @Json(name = "board_id") val boardId: String = "",
    val name: String = "",
    val icon: String? = null,
    val color: String? = null,
    val position: Int = 0,
    @Json(name = "task_count") val taskCount: Int = 0,
    val columns: List<BoardColumn> = emptyList(),
    @Json(name = "created_at") val createdAt: String? = null,
)
