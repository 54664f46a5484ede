/*
 * Keeps the open chat tabs in one shared StateFlow, so collectors see each change as a new list.
 * Each mutator builds a new list from the current value and assigns it back, matching tabs by
 * chatId; an id with no tab leaves the list unchanged. openTab adds a tab or refreshes an existing
 * one, and the other methods change its running flag, preview text or unread count.
 */
package com.talratra.android.data.chat

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class ChatTabManager @Inject constructor() {
    private val _tabs = MutableStateFlow<List<TabInfo>>(emptyList())
    val tabs: StateFlow<List<TabInfo>> = _tabs.asStateFlow()

    fun openTab(chatId: String, title: String = "Chat", assistantId: String? = null) {
        val existing = _tabs.value.find { it.chatId == chatId }
        if (existing != null) {
            // The default title "Chat" with no assistant carries no new info, so the stored tab is
            // kept; otherwise the title is replaced, and assistantId only when one is given.
            // Example: openTab("a", "Plans") then openTab("a") still shows "Plans".
            if (title != "Chat" || assistantId != null) {
                _tabs.value = _tabs.value.map {
                    if (it.chatId == chatId) it.copy(
                        title = title,
                        assistantId = assistantId ?: it.assistantId
                    ) else it
                }
            }
        } else {
            // New tabs are appended, so list order is the order in which tabs were opened.
            _tabs.value = _tabs.value + TabInfo(chatId, title, assistantId)
        }
    }

    fun closeTab(chatId: String) {
        _tabs.value = _tabs.value.filter { it.chatId != chatId }
    }

    fun setRunning(chatId: String, running: Boolean) {
        _tabs.value = _tabs.value.map {
            if (it.chatId == chatId) it.copy(isRunning = running) else it
        }
    }

    fun updateLastMessage(chatId: String, text: String?) {
        _tabs.value = _tabs.value.map {
            if (it.chatId == chatId) it.copy(lastMessage = text) else it
        }
    }

    fun incrementUnread(chatId: String) {
        _tabs.value = _tabs.value.map {
            // A tab marked running gains no unread count, so messages that arrive while it runs
            // are not counted.
            if (it.chatId == chatId && !it.isRunning) it.copy(unreadCount = it.unreadCount + 1) else it
        }
    }

    fun clearUnread(chatId: String) {
        _tabs.value = _tabs.value.map {
            if (it.chatId == chatId) it.copy(unreadCount = 0) else it
        }
    }

    /**
     * Returns null when no open tab has this chatId.
     */
    fun getTab(chatId: String): TabInfo? = _tabs.value.find { it.chatId == chatId }
}
