package com.talratra.android.feature.inbox

import com.talratra.android.data.inbox.InboxStats

/**
 * isLoading starts true, so a fresh state reads as loading rather than as an empty inbox.
 */
data class InboxState(
    val messages: List<InboxMessage> = emptyList(),
    val category: InboxCategory = InboxCategory.ALL,
    val stats: InboxStats = InboxStats(),
    val unreadCount: Int = 0,
    val total: Int = 0,
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
) {
    /** More pages are expected while fewer messages are loaded than the server's total. */
    val hasMore: Boolean get() = messages.size < total
}
