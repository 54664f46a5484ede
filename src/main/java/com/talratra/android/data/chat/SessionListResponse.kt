/*
 * Holds one page of a session listing with optional groups; the JSON key pagesize maps to
 * pageSize.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SessionListResponse(
    val sessions: List<ChatSession> = emptyList(),
    val groups: List<SessionGroup>? = null,
    val total: Int = 0,
    val page: Int = 1,
    @Json(name = "pagesize") val pageSize: Int = 20,
)
