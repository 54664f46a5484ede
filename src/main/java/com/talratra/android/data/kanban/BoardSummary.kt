/*
 * Board listing entry without a column list, with @Json mapping three snake_case keys and a
 * default for every property.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class BoardSummary(
  @Json(name = "board_id")
  val boardId: String = "",
  val name: String = "",
  val icon: String? = null,
  val color: String? = null,
  val position: Int = 0,
  @Json(name = "task_count")
  val taskCount: Int = 0,
  @Json(name = "created_at")
  val createdAt: String? = null
)
