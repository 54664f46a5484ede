/*
 * Holds the chat list state in a StateFlow and refreshes it from the session repository, grouped
 * by time and narrowed by the current search text. Each refresh cancels the one before it, so only
 * the latest query updates the state. Searching and successful deletes both trigger a refresh,
 * while changing the status filter only updates the state.
 */
package com.talratra.android.feature.chat.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.talratra.android.data.chat.ChatSessionRepository

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ChatListViewModel @Inject constructor(
    private val repository: ChatSessionRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(ChatListState())
    val state: StateFlow<ChatListState> = _state.asStateFlow()

    private var loadJob: Job? = null

    init {
        loadSessions()
    }

    fun loadSessions() {
        // Cancelling the prior load keeps a slow earlier query from overwriting newer results.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)

            // Blank or whitespace-only search text is sent as null keywords.
            val result = repository.listSessions(
                keywords = _state.value.searchQuery.takeIf { it.isNotBlank() },
                groupBy = "time",
            )

            // On success the sessions are replaced and a null group list becomes empty; on failure
            // the old lists stay and only the message is stored.
            result.onSuccess { data ->
                _state.value = _state.value.copy(
                    sessions = data.sessions,
                    groups = data.groups ?: emptyList(),
                    isLoading = false,
                    error = null,
                )
            }.onFailure { e ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = e.message,
                )
            }
        }
    }

    /**
     * Only records the filter; no reload happens here.
     */
    fun filterByStatus(filter: SessionFilter) {
        _state.value = _state.value.copy(filter = filter)
    }

    fun search(query: String) {
        _state.value = _state.value.copy(searchQuery = query)
        loadSessions()
    }

    fun deleteSession(chatId: String) {
        viewModelScope.launch {
            // The list reloads only after a successful delete.
            repository.deleteSession(chatId).onSuccess {
                loadSessions()
            }
        }
    }
}
