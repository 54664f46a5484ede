/*
 * Holds one labelled, keyed group of chat sessions, with every field defaulting to empty.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SessionGroup(
    val label: String = "",
    val key: String = "",
    val chats: List<ChatSession> = emptyList(),
)
