/*
 * Sealed set of chat WebSocket events, so a when-expression can cover every case; events that
 * carry a payload are data classes, while connection-state changes are singleton objects.
 */
package com.talratra.android.data.chat

/** WebSocket events. */
sealed class WsEvent {
    data class Message(val msg: ChatMessage) : WsEvent()
    data class StreamStart(val data: StreamStartData) : WsEvent()
    data class StreamEnd(val data: StreamEndData) : WsEvent()
    data class Error(val message: String) : WsEvent()
    data class LiveStatus(val status: String) : WsEvent()
    /**
     * Only this event has default values, so it can be built from just messages and hasMore.
     */
    data class ReadComplete(
        val messages: List<ChatMessage>,
        val hasMore: Boolean,
        val assistants: Map<String, AssistantInfo>? = null,
        val firstId: Long? = null,
        val live: Boolean = false,
    ) : WsEvent()
    object Connected : WsEvent()
    object Disconnected : WsEvent()
    object Reconnecting : WsEvent()
}
