/*
 * Converts a data-layer InboxItem into the InboxMessage UI model, matching the type
 * case-insensitively and filling null text with empty strings, priority with "medium", and task
 * and chat ids with mailId when chatId is missing. Timestamps go through a lenient parser, and
 * blank or unparseable ones become the current time.
 */
package com.talratra.android.feature.inbox

import com.talratra.android.data.inbox.InboxItem
import java.time.Instant
import java.time.OffsetDateTime

fun InboxItem.toMessage(): InboxMessage = InboxMessage(
    id = mailId,
    type = when (type?.lowercase()) {
        "input" -> InboxMessageType.INPUT
        "completed" -> InboxMessageType.COMPLETED
        "failed" -> InboxMessageType.FAILED
        else -> InboxMessageType.UPDATE
    },
    sourceName = sourceName.orEmpty(),
    sourceTaskName = chatTitle.orEmpty(),
    sourceTaskNumber = null,
    priority = priority ?: "medium",
    title = title.orEmpty(),
    body = body.orEmpty(),
    taskId = chatId ?: mailId,
    chatId = chatId ?: mailId,
    assistantId = assistantId,
    assistantName = assistantName,
    workspaceId = workspaceId,
    workspaceName = workspaceName,
    runStatus = runStatus,
    bookmarked = bookmarked,
    inboxPinned = inboxPinned,
    hasUnread = hasUnread,
    createdAt = createdAt.parseToEpochMillis() ?: System.currentTimeMillis(),
)

// 数字按秒或毫秒解析（超过 10^10 视为毫秒），否则依次尝试 OffsetDateTime 与 Instant 格式。
private fun String?.parseToEpochMillis(): Long? {
    if (isNullOrBlank()) return null
    // For example, 1700000000 is not above 10^10, so it is read as seconds and becomes
    // 1700000000000 ms, while 1700000000000 is kept as milliseconds.
    return toLongOrNull()?.let { if (it > 10_000_000_000L) it else it * 1000 }
        ?: runCatching { OffsetDateTime.parse(this).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { Instant.parse(this).toEpochMilli() }.getOrNull()
}
