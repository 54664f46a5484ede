package com.talratra.android.data.event

data class EventSubscription(
    val pattern: String,
    val callback: (AppEvent) -> Unit
) {
    /**
     * "*" matches every event, "prefix.*" matches types starting with "prefix",
     * anything else must equal the event type exactly.
     */
    fun matches(eventType: String): Boolean {
        return when {
            pattern == "*" -> true
            // Only ".*" is removed, so "chat.*" also matches "chat" and "chatroom", not just
            // "chat.x".
            pattern.endsWith(".*") -> eventType.startsWith(pattern.removeSuffix(".*"))
            else -> pattern == eventType
        }
    }
}
