/*
 * Holds the immutable UI state of a chat screen: messages, session, connection and stream status,
 * paging flags and positions, the streaming assistant and an error message. Its defaults describe
 * a screen whose history is still loading.
 */
package com.talratra.android.feature.chat

import com.talratra.android.data.chat.AssistantInfo
import com.talratra.android.data.chat.ChatMessage
import com.talratra.android.data.chat.ChatSession
import com.talratra.android.data.chat.ConnectionState
import com.talratra.android.data.chat.StreamState

data class ChatState(
    val messages: List<ChatMessage> = emptyList(),
    val session: ChatSession? = null,
    val connectionState: ConnectionState = ConnectionState.IDLE,
    val streamState: StreamState = StreamState.Idle,
    val isLoadingHistory: Boolean = true,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val lastSequence: Long = 0L,
    val error: String? = null,
    val streamAssistant: AssistantInfo? = null,
    val firstId: Long? = null,
)
