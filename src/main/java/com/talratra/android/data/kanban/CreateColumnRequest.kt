package com.talratra.android.data.kanban

import com.squareup.moshi.JsonClass

// MARK: - API Request

@JsonClass(generateAdapter = true)
data class CreateColumnRequest(
    val name: String,
    val icon: String? = null,
    val color: String? = null,
)
