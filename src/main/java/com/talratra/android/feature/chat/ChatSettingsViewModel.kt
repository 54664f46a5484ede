/*
 * Loads assistants, LLM providers, workspaces and the default assistant id from their repositories
 * into one observable settings state, and sends a chat's assistant change to the kanban
 * repository. load runs once on construction and may be called again. Each call takes a new
 * version number, so only the most recent call writes its results. Failures of the three lists
 * become one error message, and any failed list falls back to empty.
 */
package com.talratra.android.feature.chat

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratra.android.data.app.AppSettingRepository
import com.talratra.android.data.assistants.AssistantsRepository
import com.talratra.android.data.kanban.KanbanRepository
import com.talratra.android.data.llm.LLMRepository
import com.talratra.android.data.workspace.Workspace
import com.talratra.android.data.workspace.WorkspaceRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

private const val TAG = "YAO_CHAT_SETTINGS"

@HiltViewModel
class ChatSettingsViewModel @Inject constructor(
    private val assistantsRepository: AssistantsRepository,
    private val llmRepository: LLMRepository,
    private val workspaceRepository: WorkspaceRepository,
    private val appSettingRepository: AppSettingRepository,
    private val kanbanRepository: KanbanRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ChatSettingsState())
    val state: StateFlow<ChatSettingsState> = _state.asStateFlow()

    /**
     * Bumped by every load call; a running load checks its captured copy against this after all
     * its repository calls.
     */
    private var loadVersion = 0

    init {
        load()
    }

    fun load() {
        val version = ++loadVersion
        viewModelScope.launch {
            // Lists from the previous load stay visible while loading; only the flag and error
            // change.
            _state.value = _state.value.copy(isLoading = true, error = null)
            val assistants = assistantsRepository.list()
            val providers = llmRepository.listProviders()
            val workspaces = workspaceRepository.list()
            val defaultAssistantId = appSettingRepository.defaultAssistantId()
            // A newer load has started; drop these results.
            if (version != loadVersion) return@launch
            // Precedence is assistants, then providers, then workspaces: if providers and
            // workspaces both fail, the providers message is shown. A failed default assistant
            // lookup is not reported and only yields null.
            val firstFailure = listOfNotNull(
                assistants.exceptionOrNull(),
                providers.exceptionOrNull(),
                workspaces.exceptionOrNull(),
            ).firstOrNull()
            // A fresh state is built rather than copied, so every field is replaced by this load's
            // values.
            _state.value = ChatSettingsState(
                assistants = assistants.getOrDefault(emptyList()),
                models = providers.getOrDefault(emptyList()),
                workspaces = workspaces.getOrDefault(emptyList()),
                defaultAssistantId = defaultAssistantId.getOrNull(),
                isLoading = false,
                error = firstFailure?.message,
            )
        }
    }

    /**
     * Returns an empty string for a null id or an id absent from the last completed load's
     * workspaces.
     */
    fun workspaceName(workspaceId: String?): String {
        if (workspaceId == null) return ""
        return _state.value.workspaces.firstOrNull { it.id == workspaceId }?.name.orEmpty()
    }

    /**
     * A failure is only logged; the state is neither changed nor reloaded.
     */
    fun updateTaskAssistant(chatId: String, assistantId: String) {
        viewModelScope.launch {
            kanbanRepository.updateTaskAssistant(chatId, assistantId)
                .onFailure { Log.w(TAG, "updateTaskAssistant failed for chat $chatId: ${it.message}") }
        }
    }
}
