/*
 * Holds one inbox entry decoded from JSON by Moshi, with each @Json name mapping a snake_case key
 * onto a Kotlin property. Every property has a default, so a payload missing a key still decodes,
 * leaving mailId empty, the three flags false and everything else null.
 */
package com.talratra.android.data.inbox

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi's code generator builds this class's adapter at compile time. The timestamps such as
 * createdAt stay as raw strings and are not parsed here.
 */
@JsonClass(generateAdapter = true)
data class InboxItem(
    @Json(name = "mail_id") val mailId: String = "",
    val type: String? = null,
    val priority: String? = null,
    val title: String? = null,
    val body: String? = null,
    @Json(name = "chat_id") val chatId: String? = null,
    @Json(name = "chat_title") val chatTitle: String? = null,
    @Json(name = "assistant_id") val assistantId: String? = null,
    @Json(name = "assistant_name") val assistantName: String? = null,
    @Json(name = "workspace_id") val workspaceId: String? = null,
    @Json(name = "workspace_name") val workspaceName: String? = null,
    @Json(name = "run_status") val runStatus: String? = null,
    @Json(name = "source_type") val sourceType: String? = null,
    @Json(name = "source_id") val sourceId: String? = null,
    @Json(name = "source_name") val sourceName: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "updated_at") val updatedAt: String? = null,
    val bookmarked: Boolean = false,
    @Json(name = "inbox_pinned") val inboxPinned: Boolean = false,
    @Json(name = "has_unread") val hasUnread: Boolean = false,
    @Json(name = "inbox_read_at") val inboxReadAt: String? = null,
)
