/*
 * Renders one pager page of a kanban board. It takes the column at the page index, asks the view
 * model for that column's tasks by column id, and shows them in a full-size column view with
 * horizontal and vertical padding. Task clicks go straight to the supplied callback.
 */
package com.talratra.android.feature.kanban.board

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.kanban.BoardColumn
import com.talratra.android.data.kanban.TaskItem
import com.talratra.android.feature.kanban.components.KanbanColumnView

@OptIn(ExperimentalFoundationApi::class)
private class BoardColumnPage(
    private val columns: List<BoardColumn>,
    private val viewModel: BoardViewModel,
    private val onTaskClick: (TaskItem) -> Unit,
) {
    @Composable
    fun PagerScope.Content(page: Int) {
        // The page must be a valid index into columns, because an out-of-range page throws here.
        val col = columns[page]
        val tasks = viewModel.tasksForColumn(col.columnId)
        KanbanColumnView(
            column = col,
            tasks = tasks,
            onTaskClick = onTaskClick,
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = CuiTokens.Space.s3, vertical = CuiTokens.Space.s2),
        )
    }
}
