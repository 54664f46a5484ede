/*
 * Wraps the board list; a missing list defaults to empty.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class BoardListResponse(
  val boards: List<BoardSummary> = emptyList()
)
