/*
 * Backs the assistants list screen by loading agents into a StateFlow, turning relative avatar
 * paths into absolute URLs, and preparing task chats. load runs once from init and can be called
 * again. Each run sets isLoading, then replaces the whole state with either the agents or the
 * failure message. startChat picks or creates a kanban board and column, saves the choice in
 * SettingsStore, passes a fresh conversation id to the caller, and then clears chatStarting.
 */
package com.talratra.android.feature.assistants.list

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratra.android.R
import com.talratra.android.core.network.ApiClient
import com.talratra.android.data.assistants.Agent
import com.talratra.android.data.assistants.AssistantsRepository
import com.talratra.android.data.kanban.KanbanRepository
import com.talratra.android.data.local.SettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class AssistantsListViewModel @Inject constructor(
    private val repository: AssistantsRepository,
    private val apiClient: ApiClient,
    private val kanbanRepository: KanbanRepository,
    private val settingsStore: SettingsStore,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    private val _state = MutableStateFlow(AssistantsListState())
    val state: StateFlow<AssistantsListState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            repository.list()
                .onSuccess { agents ->
                    _state.value = AssistantsListState(items = agents, isLoading = false)
                }
                .onFailure { e ->
                    _state.value = AssistantsListState(isLoading = false, error = e.message)
                }
        }
    }

    /**
     * Blank or null paths give null. A value starting with "http" passes through unchanged.
     * Otherwise the path is appended to serverUrl after trailing slashes are trimmed, so a server
     * URL ending in "/" plus "/a.png" gives a single slash between them.
     */
    fun resolveAvatarUrl(avatarPath: String?): String? {
        if (avatarPath.isNullOrBlank()) return null
        if (avatarPath.startsWith("http")) return avatarPath
        return apiClient.serverUrl.trimEnd('/') + avatarPath
    }

    /**
     * 启动一次任务聊天：确保有 boardId 和 columnId，生成 conversationId 后交给 onStart。
     */
    fun startChat(agent: Agent, onStart: (conversationId: String, columnId: String?) -> Unit) {
        // This is set before the coroutine starts, so the UI can show progress at once. Every
        // branch below resets it after calling onStart.
        _state.value = _state.value.copy(chatStarting = true)
        viewModelScope.launch {
            val conversationId = UUID.randomUUID().toString()

            // 优先使用上次使用的看板
            val boardsResult = kanbanRepository.getBoards()
            // When the board list cannot be fetched, no board is created, and the chat still
            // starts with a null column.
            if (boardsResult.isFailure) {
                // 获取看板失败时不创建新看板，仍然启动聊天（columnId 为空）
                onStart(conversationId, null)
                _state.value = _state.value.copy(chatStarting = false)
                return@launch
            }
            val boards = boardsResult.getOrNull().orEmpty()
            if (boards.isNotEmpty()) {
                val savedBoardId = settingsStore.lastBoardId.first()
                // The saved board is used if it is still in the list. Otherwise the first board is
                // used, and that choice is stored as the new last board.
                val summary = boards.firstOrNull { it.boardId == savedBoardId } ?: boards.first()
                settingsStore.setLastBoardId(summary.boardId)

                // A failed read of the saved column is treated as no saved column.
                val savedColumnId = runCatching {
                    settingsStore.lastColumnId(summary.boardId).first()
                }.getOrNull()
                // If the board fetch fails, board is null and columnId ends up null as well.
                val board = kanbanRepository.getBoard(summary.boardId).getOrNull()
                // 优先使用已保存的列，否则取位置最靠前的列
                val columnId = board?.columns?.sortedBy { it.position }
                    ?.firstOrNull { it.columnId == savedColumnId }?.columnId
                    ?: board?.columns?.sortedBy { it.position }?.firstOrNull()?.columnId
                if (columnId != null) {
                    settingsStore.setLastColumnId(summary.boardId, columnId)
                }
                onStart(conversationId, columnId)
                _state.value = _state.value.copy(chatStarting = false)
                return@launch
            }

            // 没有看板则创建默认看板
            val defaultName = context.getString(R.string.board_default_name)
            val created = kanbanRepository
                .createBoard(defaultName)
                .getOrNull()
            if (created == null) {
                // 创建失败仍然启动聊天（columnId 为空）
                onStart(conversationId, null)
                _state.value = _state.value.copy(chatStarting = false)
                return@launch
            }

            settingsStore.setLastBoardId(created.boardId)
            // The column with the lowest position on the new board is taken as its starting
            // column.
            val backlogId = created.columns.sortedBy { it.position }.firstOrNull()?.columnId
            if (backlogId != null) {
                settingsStore.setLastColumnId(created.boardId, backlogId)
            }
            onStart(conversationId, backlogId)
            _state.value = _state.value.copy(chatStarting = false)
        }
    }
}
