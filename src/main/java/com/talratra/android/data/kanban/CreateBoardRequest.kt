/*
 * Request body naming a new board, with optional icon and color.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateBoardRequest(
  val name: String,
  val icon: String? = null,
  val color: String? = null,
)
