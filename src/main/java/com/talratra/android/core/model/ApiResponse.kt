package com.talratra.android.core.model

import com.squareup.moshi.JsonClass

/**
 * Generic `{ data, error, status }` response envelope.
 */
@JsonClass(generateAdapter = true)
data class ApiResponse<T>(
    val data: T? = null,
    val error: ApiError? = null,
    val status: Int = 0,
)
