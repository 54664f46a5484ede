/*
 * Loads one task from a board's task list and publishes progress as TaskDetailState through a
 * read-only StateFlow. Each load call launches a coroutine that first resets to loading, then sets
 * either the found task or an error message.
 */
package com.talratra.android.feature.kanban.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.talratra.android.data.kanban.KanbanRepository

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class TaskDetailViewModel @Inject constructor(
    private val repository: KanbanRepository,
) : ViewModel() {

    /**
     * Each update replaces the whole state, so a stale task or error never lingers.
     */
    private val _state = MutableStateFlow(TaskDetailState())
    val state: StateFlow<TaskDetailState> = _state.asStateFlow()

    /**
     * 从看板加载指定任务（按 chatId 匹配）。
     */
    fun load(boardId: String, chatId: String) {
        viewModelScope.launch {
            _state.value = TaskDetailState(isLoading = true)
            // Tasks match on chatId, and the first match wins if several share it.
            repository.getBoardTasks(boardId).onSuccess { tasks ->
                val task = tasks.find { it.chatId == chatId }
                if (task != null) {
                    _state.value = TaskDetailState(task = task, isLoading = false)
                } else {
                    _state.value = TaskDetailState(isLoading = false, error = "未找到任务 $chatId")
                }
            }.onFailure { e ->
                _state.value = TaskDetailState(isLoading = false, error = e.message ?: "加载失败")
            }
        }
    }
}
