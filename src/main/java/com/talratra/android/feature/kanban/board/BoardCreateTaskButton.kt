/*
 * Draws a toolbar icon button that opens task creation by setting the shared createTaskOpen flag
 * to true. The button appears only when a board is present.
 */
package com.talratra.android.feature.kanban.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talratra.android.data.kanban.Board

private class BoardCreateTaskButton(
    private val board: Board?,
    private val createTaskOpen: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        board?.let {
            // Keying remember on the state object keeps one click lambda across recompositions
            // until a different flag is passed.
            val onOpenCreateTask = remember(createTaskOpen) { { createTaskOpen.value = true } }
            IconButton(
                onClick = onOpenCreateTask,
                modifier = Modifier.testTag("board_create_task_btn"),
            ) {
                createTaskIconContent()
            }
        }
    }
}
