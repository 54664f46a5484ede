/*
 * Wraps a list of chat messages, which defaults to empty when the JSON omits it.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChatMessagesResponse(
  val messages: List<ChatMessage> = emptyList(),
)
