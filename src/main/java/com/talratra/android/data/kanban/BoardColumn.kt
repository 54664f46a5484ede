/*
 * Holds one board column, read from JSON with the key column_id; any absent key falls back to its
 * declared default.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BoardColumn(
    @Json(name = "column_id") val columnId: String = "",
    val name: String = "",
    val icon: String? = null,
    val color: String? = null,
    val position: Int = 0,
    val collapsed: Boolean = false,
)
