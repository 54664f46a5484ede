/*
 * Immutable chat list snapshot; loading starts true because the view model loads on creation, and
 * error stays null until a load fails.
 */
package com.talratra.android.feature.chat.list

import com.talratra.android.data.chat.ChatSession
import com.talratra.android.data.chat.SessionGroup

data class ChatListState(
    val sessions: List<ChatSession> = emptyList(),
    val groups: List<SessionGroup> = emptyList(),
    val isLoading: Boolean = true,
    val searchQuery: String = "",
    val filter: SessionFilter = SessionFilter.ALL,
    val error: String? = null,
)
