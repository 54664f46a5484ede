package com.talratra.android.feature.assistants.detail

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratra.android.R
import com.talratra.android.core.network.ApiClient
import com.talratra.android.data.assistants.Agent
import com.talratra.android.data.assistants.AssistantsRepository
import com.talratra.android.data.kanban.KanbanRepository
import com.talratra.android.data.llm.LLMRepository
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
class AssistantsDetailViewModel @Inject constructor(
    private val repository: AssistantsRepository,
    private val apiClient: ApiClient,
    private val llmRepository: LLMRepository,
    private val kanbanRepository: KanbanRepository,
    private val settingsStore: SettingsStore,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    private val _state = MutableStateFlow(AssistantsDetailState())
    val state: StateFlow<AssistantsDetailState> = _state.asStateFlow()

    fun load(id: String) {
        viewModelScope.launch {
            // copy keeps any previously loaded agent on screen while the reload runs.
            _state.value = _state.value.copy(isLoading = true, error = null)
            val agentResult = repository.get(id)
            // A failed provider lookup is tolerated as an empty list, so the assistant still loads
            // and the label falls back to the raw connector value.
            val providers = llmRepository.listProviders().getOrNull().orEmpty()
            agentResult
                .onSuccess { agent ->
                    val connectorLabel = agent.connector?.let { value ->
                        providers.firstOrNull { it.value == value }?.label ?: value
                    }
                    // The state is rebuilt rather than copied, so fields not set here take their
                    // defaults instead of carrying over.
                    _state.value = AssistantsDetailState(
                        agent = agent,
                        modelLabel = connectorLabel,
                        isLoading = false,
                    )
                }
                .onFailure { t ->
                    _state.value = AssistantsDetailState(
                        isLoading = false,
                        error = t.message ?: "Failed to load assistant",
                    )
                }
        }
    }

    /** Resolves an avatar which may be a full URL or a server path into an absolute URL. */
    fun resolveAvatarUrl(avatar: String?): String? {
        if (avatar.isNullOrBlank()) return null
        // This also matches "https". Otherwise "base/" plus "/img.png" gives "base/img.png".
        if (avatar.startsWith("http")) return avatar
        // avoid a double slash between the server base and the avatar path
        return apiClient.serverUrl.trimEnd('/') + avatar
    }

    /**
     * Start a brand-new chat with [agent].
     *
     * We use the last-used board / column (persisted via [SettingsStore]).
     * If no board exists yet, we fall back to creating one with the default
     * name and use its first column. The generated chat thread id is passed
     * to [onStart] together with the resolved column id.
     */
    fun startChat(agent: Agent, onStart: (chatId: String, columnId: String?) -> Unit) {
        // This is set before launching, so the UI sees the flag at once, before any suspension.
        _state.value = _state.value.copy(chatStarting = true)
        viewModelScope.launch {
            // The chat id is generated locally and does not depend on whether board resolution
            // succeeds.
            val chatId = UUID.randomUUID().toString()
            var targetColumnId: String? = null

            val boardsResult = kanbanRepository.getBoards()
            val boards = boardsResult.getOrNull().orEmpty()

            if (boards.isNotEmpty()) {
                val lastBoardId = settingsStore.lastBoardId.first()
                // A saved board id that is no longer among the boards falls back to the first
                // board. The choice is then persisted, so later starts agree with it.
                val targetBoard = boards.firstOrNull { it.boardId == lastBoardId } ?: boards.first()
                settingsStore.setLastBoardId(targetBoard.boardId)

                // Resolve a column: prefer the last-used column for this board,
                // otherwise the board's first column (sorted).
                val savedColumnId = runCatching { settingsStore.lastColumnId(targetBoard.boardId).first() }.getOrNull()
                // If the board detail fails to load, the column stays null and the chat still
                // starts.
                val boardDetail = kanbanRepository.getBoard(targetBoard.boardId).getOrNull()
                val sortedColumns = boardDetail?.columns?.sortedBy { it.position }
                targetColumnId =
                    sortedColumns?.firstOrNull { it.columnId == savedColumnId }?.columnId
                        ?: sortedColumns?.firstOrNull()?.columnId
                if (targetColumnId != null) settingsStore.setLastColumnId(targetBoard.boardId, targetColumnId)
            } else {
                // No boards yet — create one with the default name and use
                // its first column.
                val defaultName = context.getString(R.string.board_default_name)
                val created = kanbanRepository.createBoard(defaultName).getOrNull()
                if (created != null) {
                    settingsStore.setLastBoardId(created.boardId)
                    targetColumnId = created.columns.sortedBy { it.position }.firstOrNull()?.columnId
                    if (targetColumnId != null) settingsStore.setLastColumnId(created.boardId, targetColumnId)
                }
            }

            // onStart runs on every path, with a null column when none could be resolved. starting
            // is cleared only after the callback returns.
            onStart(chatId, targetColumnId)
            _state.value = _state.value.copy(chatStarting = false)
        }
    }
}
