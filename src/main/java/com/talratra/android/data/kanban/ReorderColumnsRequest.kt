/*
 * Body for the column reorder call, holding a required column_ids list.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReorderColumnsRequest(
    @Json(name = "column_ids") val columnIds: List<String>,
)
