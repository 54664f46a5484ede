package com.talratra.android.core.model

import com.squareup.moshi.JsonClass

/** Error body with `error` and `error_description` fields. */
@JsonClass(generateAdapter = true)
data class ApiError(
    val error: String? = null,
    val error_description: String? = null,
)
