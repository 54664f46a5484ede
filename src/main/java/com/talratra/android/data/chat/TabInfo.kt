package com.talratra.android.data.chat

/**
 * Tab 信息封装
 */
data class TabInfo(
    val chatId: String,
    val title: String,
    val assistantId: String? = null,
    val isRunning: Boolean = false,
    val unreadCount: Int = 0,
    val lastMessage: String? = null
)
