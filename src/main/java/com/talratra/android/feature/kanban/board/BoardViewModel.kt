/*
 * Holds the kanban board screen's state in one StateFlow and fills it from the repository. load
 * resolves which board to show (the given id, else the saved last board if it still exists, else
 * the first board), fetches that board and its tasks, restores the saved column, then subscribes
 * to task events on the global socket, at most once per instance. Event handlers either patch
 * tasks in place (update, move, delete) or refetch the whole task list (create, archive,
 * unarchive) for currentBoardId. moveTask applies a move at once and reverts it if the repository
 * fails. switchBoard and createBoard save a board choice and call load, and onCleared removes the
 * event handler.
 */
package com.talratra.android.feature.kanban.board

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratra.android.data.event.AppEvent
import com.talratra.android.data.event.GlobalEventWebSocket
import com.talratra.android.data.kanban.KanbanRepository
import com.talratra.android.data.kanban.TaskItem
import com.talratra.android.data.local.SettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class BoardViewModel @Inject constructor(
    private val repository: KanbanRepository,
    private val eventWS: GlobalEventWebSocket,
    private val settingsStore: SettingsStore
) : ViewModel() {

    private val _state = MutableStateFlow(BoardState())
    val state: StateFlow<BoardState> = _state.asStateFlow()

    /**
     * Tracks the board that load is showing, so event refetches follow board switches even though
     * the subscription was made during the first load.
     */
    private var currentBoardId: String? = null
    /**
     * Non-null once subscribed, which makes later loads skip subscribing again; it is reset in
     * onCleared.
     */
    private var eventSubId: String? = null
    /**
     * Only the latest load may write state: cancelling the previous job stops a slow fetch for an
     * older board from overwriting a newer one.
     */
    private var loadJob: Job? = null

    fun load(boardId: String?) {
        currentBoardId = boardId
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            Log.d("YAO_KB", "=== BoardViewModel.load: boardId=$boardId ===")
            // copy keeps the current board, tasks and boards on screen while loading; only the
            // loading flag and the error change.
            _state.value = _state.value.copy(isLoading = true, error = null)
            val actualBoardId = boardId ?: run {
                // No board given — first fetch all boards, then pick last-used or the first one
                val allBoardsResult = repository.getBoards()
                if (allBoardsResult.isSuccess) {
                    val allBoards = allBoardsResult.getOrNull() ?: emptyList()
                    _state.value = _state.value.copy(boards = allBoards)

                    // Try last-used board, fall back to the first board
                    val lastBoardId = settingsStore.lastBoardId.first()
                    // With no boards the state is reset to just the empty list, and no event
                    // subscription is made.
                    if (allBoards.isEmpty()) {
                        _state.value = BoardState(boards = allBoards, isLoading = false)
                        return@launch
                    }
                    // Example: a saved id "b2" found in the list picks b2; a null id, or one
                    // missing from the list, picks the first board.
                    val targetId = when {
                        lastBoardId != null && allBoards.any { it.boardId == lastBoardId } -> lastBoardId
                        else -> allBoards.first().boardId
                    }
                    currentBoardId = targetId
                    targetId
                } else {
                    // Hard failure — can't get boards
                    _state.value = BoardState(
                        isLoading = false,
                        error = allBoardsResult.exceptionOrNull()?.message ?: "Unknown error"
                    )
                    return@launch
                }
            }
            // An empty id returns here without any fetch.
            if (actualBoardId.isEmpty()) return@launch
            // The board and its tasks are fetched one after the other, not in parallel.
            val boardResult = repository.getBoard(actualBoardId)
            val tasksResult = repository.getBoardTasks(actualBoardId)
            Log.d("YAO_KB", "load results: board=${boardResult.isSuccess}, tasks=${tasksResult.isSuccess}")
            if (boardResult.isSuccess) {
                val board = boardResult.getOrNull()
                // A failed task fetch does not fail the load: the board shows with no tasks, and
                // the message is kept as loadError below.
                val tasks = if (tasksResult.isSuccess) {
                    tasksResult.getOrNull() ?: emptyList()
                } else {
                    val tErr = tasksResult.exceptionOrNull()
                    Log.e("YAO_KB", "getBoardTasks FAILED: ${tErr?.message}")
                    tErr?.printStackTrace()
                    emptyList()
                }
                val boardColumnIds = board?.columns?.map { it.columnId } ?: emptyList()
                val taskColumnIds = tasks.map { it.columnId }.distinct()
                Log.d("YAO_KB", "load summary: board=${board?.name}, boardColumns=$boardColumnIds, " +
                        "taskCount=${tasks.size}, taskColumns=$taskColumnIds")
                val mismatch = taskColumnIds.filter { it !in boardColumnIds }
                if (mismatch.isNotEmpty()) {
                    Log.w("YAO_KB", "TASK COLUMN MISMATCH: tasks reference columns not in board: $mismatch")
                }
                // Keep the tasks error even when the board itself loaded
                val loadError = if (tasksResult.isFailure) tasksResult.exceptionOrNull()?.message else null
                // Restore last viewed column for this board
                val lastCol = runCatching {
                    settingsStore.lastColumnId(actualBoardId).first()
                }.getOrNull()
                // A fresh BoardState resets every field not listed here; boards is carried over
                // because only the load(null) path refetches it.
                _state.value = BoardState(
                    board = board,
                    tasks = tasks,
                    boards = _state.value.boards,
                    currentBoardId = actualBoardId,
                    isLoading = false,
                    error = loadError,
                    restoreColumnId = lastCol
                )
                // Both branches subscribe so events still arrive after a failed board fetch;
                // repeat calls return early.
                subscribeToEvents(actualBoardId)
            } else {
                val err = boardResult.exceptionOrNull()?.message ?: "Unknown error"
                Log.e("YAO_KB", "getBoard FAILED: $err")
                _state.value = BoardState(
                    boards = _state.value.boards,
                    currentBoardId = actualBoardId,
                    isLoading = false,
                    error = err
                )
                subscribeToEvents(actualBoardId)
            }
        }
    }

    /** Persists the last viewed column of a board */
    fun setColumn(boardId: String, columnId: String) {
        Log.d("YAO_KB", "setColumn: board=$boardId column=$columnId")
        viewModelScope.launch {
            settingsStore.setLastColumnId(boardId, columnId)
        }
    }

    /** Clears the column that is to be restored */
    fun clearRestoreColumn() {
        // Once cleared, the value stays null until a later load reads the saved column again.
        _state.value = _state.value.copy(restoreColumnId = null)
    }

    fun switchBoard(newBoardId: String) {
        // The check uses the loaded board id, so picking the current board neither saves nor
        // reloads. load gets the id directly, so it does not wait for the save.
        if (newBoardId == _state.value.currentBoardId) return
        // Persist the board selection
        viewModelScope.launch {
            settingsStore.setLastBoardId(newBoardId)
        }
        load(newBoardId)
    }

    /** Create a new board and switch to it */
    fun createBoard(name: String, icon: String?, color: String?) {
        viewModelScope.launch {
            val result = repository.createBoard(name, icon, color)
            // setLastBoardId completes before load(null) runs in this same coroutine, so load
            // reads the new id as the last board.
            result.onSuccess { newBoard ->
                settingsStore.setLastBoardId(newBoard.boardId)
                // Reload the board list too, so the switcher lists the new board; the id saved
                // above makes load open it.
                load(null)
            }.onFailure { err ->
                Log.e("YAO_KB", "createBoard FAILED: ${err.message}")
                // On failure only the error changes; the current board and tasks stay as they
                // were.
                _state.value = _state.value.copy(error = err.message)
            }
        }
    }

    private fun subscribeToEvents(boardId: String) {
        if (eventSubId != null) return
        // The handler runs for events matching the pattern; event types not matched below are
        // ignored.
        eventSubId = eventWS.on("task.*") { event ->
            when (event) {
                is AppEvent.TaskCreated -> {
                    viewModelScope.launch {
                        // Refresh the board currently loaded, not only the one first subscribed for
                        val result = repository.getBoardTasks(currentBoardId ?: boardId)
                        if (result.isSuccess) {
                            _state.value = _state.value.copy(tasks = result.getOrThrow())
                        }
                    }
                }
                is AppEvent.TaskUpdated -> {
                    // Each non-null event field replaces the task's value, and a null field keeps
                    // it. progress is a string parsed with toIntOrNull: "40" gives 40, while "abc"
                    // keeps the old progress. Only tasks already in the list with the same chatId
                    // change.
                    val current = _state.value
                    val updated = current.tasks.map { task ->
                        if (task.chatId == event.chatId) {
                            task.copy(
                                title = event.title ?: task.title,
                                runStatus = event.runStatus ?: task.runStatus,
                                summary = event.summary ?: task.summary,
                                priority = event.priority ?: task.priority,
                                progress = event.progress?.toIntOrNull() ?: task.progress,
                                errorMessage = event.errorMessage ?: task.errorMessage,
                                duration = event.duration?.toInt() ?: task.duration
                            )
                        } else task
                    }
                    _state.value = current.copy(tasks = updated)
                }
                is AppEvent.TaskMoved -> {
                    // Only column and position change. A task missing from the list is not added,
                    // so it shows up only after a refetch.
                    val current = _state.value
                    val updated = current.tasks.map { task ->
                        if (task.chatId == event.chatId) {
                            task.copy(
                                columnId = event.columnId ?: task.columnId,
                                position = event.position ?: task.position
                            )
                        } else task
                    }
                    _state.value = current.copy(tasks = updated)
                }
                is AppEvent.TaskDeleted -> {
                    // Removes every task with that chatId; an unknown chatId leaves the list as it
                    // was.
                    val current = _state.value
                    _state.value = current.copy(
                        tasks = current.tasks.filter { it.chatId != event.chatId }
                    )
                }
                is AppEvent.TaskArchived, is AppEvent.TaskUnarchived -> {
                    // Archive state changes are handled by refetching the full list; a failed
                    // refetch leaves the current tasks as they are.
                    viewModelScope.launch {
                        val result = repository.getBoardTasks(currentBoardId ?: boardId)
                        if (result.isSuccess) {
                            _state.value = _state.value.copy(tasks = result.getOrThrow())
                        }
                    }
                }
                else -> {}
            }
        }
    }

    fun moveTask(chatId: String, columnId: String) {
        // Moves the card in local state before the repository call so the UI updates at once. On
        // failure the card returns to its previous column and the error is kept in state.
        viewModelScope.launch {
            val current = _state.value
            // Read before the change so a failure can restore it. If the task is missing, this is
            // null and the revert below does nothing.
            val previousColumnId = current.tasks.find { it.chatId == chatId }?.columnId
            val updated = current.tasks.map { task ->
                if (task.chatId == chatId) task.copy(columnId = columnId) else task
            }
            _state.value = current.copy(tasks = updated)
            repository.moveTask(chatId, columnId).onFailure { err ->
                Log.e("YAO_KB", "moveTask FAILED: ${err.message}")
                // The revert is applied to the latest state rather than the earlier snapshot, so
                // event updates that arrived during the call are kept.
                val latest = _state.value
                _state.value = latest.copy(
                    tasks = latest.tasks.map { task ->
                        if (task.chatId == chatId && previousColumnId != null) task.copy(columnId = previousColumnId) else task
                    },
                    error = err.message
                )
            }
        }
    }

    /**
     * Reads the current state once and does not update with it. Descending on pinned puts true
     * first, so a pinned card at position 5 comes before an unpinned card at position 1; within
     * each group, position ascends.
     */
    fun tasksForColumn(columnId: String): List<TaskItem> {
        return _state.value.tasks
            .filter { it.columnId == columnId }
            .sortedWith(compareByDescending<TaskItem> { it.pinned }.thenBy { it.position })
    }

    override fun onCleared() {
        super.onCleared()
        // Removing the handler stops the socket from calling into a cleared ViewModel and its
        // cancelled scope.
        eventSubId?.let { eventWS.off(it) }
        eventSubId = null
    }
}
