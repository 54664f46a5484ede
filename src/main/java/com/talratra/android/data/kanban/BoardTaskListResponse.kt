/*
 * Page of task items and a total, both defaulting when absent.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BoardTaskListResponse(
  val tasks: List<TaskItem> = emptyList(),
  val total: Int = 0,
)
