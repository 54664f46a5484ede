/*
 * Immutable snapshot of the board screen; the defaults describe a first load in progress, with no
 * board, tasks, boards, selection or error yet.
 */
package com.talratra.android.feature.kanban.board

import com.talratra.android.data.kanban.Board
import com.talratra.android.data.kanban.BoardSummary
import com.talratra.android.data.kanban.TaskItem

data class BoardState(
    val board: Board? = null,
    val tasks: List<TaskItem> = emptyList(),
    val boards: List<BoardSummary> = emptyList(),
    val currentBoardId: String? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
    val restoreColumnId: String? = null,
)
