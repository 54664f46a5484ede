/*
 * Shows the board switcher trigger, which opens the switcher by setting switcherOpen to true.
 */
package com.talratra.android.feature.kanban.board

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.talratra.android.data.kanban.Board

private class BoardSwitcherSection(
    private val board: Board?,
    private val switcherOpen: MutableState<Boolean>,
    private val state: State<BoardState>,
) {
    @Composable
    fun Content() {
        // The trigger is enabled when any boards are loaded or a current board is given, and stays
        // disabled when neither holds.
        val canOpenSwitcher = state.value.boards.isNotEmpty() || (board != null)
        val onOpenSwitcher = remember(switcherOpen) { { switcherOpen.value = true } }
        BoardSwitcherTrigger(board = board, enabled = canOpenSwitcher, onClick = onOpenSwitcher)
    }
}
