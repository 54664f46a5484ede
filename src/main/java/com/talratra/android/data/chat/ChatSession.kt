/*
 * Holds one chat's listing data as an immutable value that Moshi maps to and from snake_case JSON
 * keys. Every property except chatId has a default, so a payload may leave any of the others out.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates ChatSessionJsonAdapter from this annotation. A key missing from the JSON takes
 * the default below, so a missing is_read yields true.
 */
@JsonClass(generateAdapter = true)
data class ChatSession(
    @Json(name = "chat_id") val chatId: String,
    val title: String = "",
    @Json(name = "assistant_id") val assistantId: String? = null,
    @Json(name = "assistant_name") val assistantName: String? = null,
    @Json(name = "last_connector") val lastConnector: String? = null,
    @Json(name = "last_workspace") val lastWorkspace: String? = null,
    val status: String = "",
    @Json(name = "is_running") val isRunning: Boolean = false,
    @Json(name = "unread_count") val unreadCount: Int = 0,
    @Json(name = "last_message_at") val lastMessageAt: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "updated_at") val updatedAt: String? = null,
    @Json(name = "is_bookmarked") val isBookmarked: Boolean = false,
    @Json(name = "is_pinned") val isPinned: Boolean = false,
    @Json(name = "is_read") val isRead: Boolean = true,
    val summary: String? = null,
)
