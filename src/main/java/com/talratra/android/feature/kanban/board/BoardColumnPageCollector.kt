/*
 * Saves the column at each emitted pager index as the board's selected column, but only after
 * loading ends and while restoreColumnId is null.
 */
package com.talratra.android.feature.kanban.board

import androidx.compose.runtime.State
import com.talratra.android.data.kanban.BoardColumn
import kotlinx.coroutines.flow.FlowCollector

internal class BoardColumnPageCollector(
    private val columns: List<BoardColumn>,
    private val state: State<BoardState>,
    private val viewModel: BoardViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (!state.value.isLoading && state.value.restoreColumnId == null) {
            // An out-of-range index or a missing board skips the call.
            columns.getOrNull(value)?.columnId?.let { colId ->
                state.value.board?.boardId?.let { bid ->
                    viewModel.setColumn(bid, colId)
                }
            }
        }
    }
}
