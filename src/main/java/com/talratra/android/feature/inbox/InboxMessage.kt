package com.talratra.android.feature.inbox

/**
 * 通用信箱 UI 模型（即 InboxItem 的展示层视图）。
 */
data class InboxMessage(
    val id: String,
    val type: InboxMessageType,
    val sourceName: String,
    val sourceTaskName: String,
    val sourceTaskNumber: Int?,
    val priority: String,
    val title: String,
    val body: String,
    val taskId: String,
    val chatId: String,
    val assistantId: String?,
    val assistantName: String?,
    val workspaceId: String?,
    val workspaceName: String?,
    val runStatus: String?,
    val bookmarked: Boolean,
    val inboxPinned: Boolean,
    val hasUnread: Boolean,
    val createdAt: Long,
)
