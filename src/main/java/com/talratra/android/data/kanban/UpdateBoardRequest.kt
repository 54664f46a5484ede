/*
 * Request body, serialized by Moshi, with three optional board fields that are each null by
 * default.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateBoardRequest(
    val name: String? = null,
    val icon: String? = null,
    val color: String? = null,
)
